/*
 * Tests the network helpers on their own: RSAUtil's signing, MD5 and key parsing, the interceptor
 * that retries a request on each base URL in turn, and the advertising-id lookup through a bound
 * service. Signatures are checked with RSAUtil.verify against a public key parsed once per test
 * instance.
 */
package com.star.dot

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import com.star.TestServer
import com.star.await
import com.star.dot.bean.UploadRunTimeLogFileRequestBean
import com.star.dot.network.RSAUtil
import com.star.dot.network.RetryAndChangeUrlInterceptor
import com.star.dot.tools.AdvertisingIdClient
import com.star.dot.tools.MConstant
import com.google.gson.Gson
import java.io.IOException
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * The !! fails the test if the key can't be parsed.
     */
    private val publicKey = RSAUtil.getPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAssgvb/qaJUYRT0yckGk5JXii7KBLzZjBQLJQcxXs6eF/juWCSx1FbbCA3qwojr7A37AA6W3YfstLZAaj1xdi1IWUUxuROIpeLlc/pD/zSb5J2V6LhyiNn0xuNJ8ZVOuAn8p4WpEZNZbwb7iXiP0XwTAkn/vT7lq8k+rsY1CioN8Mk8AhSJ+gWAy6vSx5QjZANqV2D5HWdMoZuuuGkNO0FiG5AvF05iJtIqMFqm3GPbGznz2HEW3/bSqPbSOYZwQoKE1qbY1WP8ZTyLgQED6kKoZBDB4E9/SwMpduR7jW1PcXY1bhk4Y9ihw6PRjxKia1kpVXMft3SfGBJT9DOVi00QIDAQAB")!!

    @Test
    fun buildSignSignsTheSortedFieldsWithTheSeedFieldLast() {
        // A fixed ts and seed make the signed string predictable.
        val bean = UploadRunTimeLogFileRequestBean(ts = 1700000000, seed = 1)
        val signature = RSAUtil.buildSign(Gson().toJson(bean), true)
        // keys sorted: seed, ts, upload_type; seed 1 picks the second one (ts) to go last
        val signed = "ts\$1700000000&seed\$1&upload_type\$runtime_log&ts\$1700000000"
        // Verifying against the exact expected string checks the field order and the signature
        // together.
        assertTrue(RSAUtil.verify(signed, publicKey, signature))

        // Without the second argument the result is the request JSON with a signature field added.
        val request = JSONObject(RSAUtil.buildSign("""{"ts":5,"seed":0,"b":"x"}"""))
        assertTrue(RSAUtil.verify("ts\$5&seed\$0&b\$x", publicKey, request.getString("signature")))
        // Input that isn't JSON gives an empty string rather than an exception.
        assertEquals("", RSAUtil.buildSign("not json"))
    }

    @Test
    fun md5HasThirtyTwoHexDigits() {
        // The standard MD5 of "abc", as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RSAUtil.md5("abc"))
        // Empty input gives an empty string, not the digest of zero bytes.
        assertEquals("", RSAUtil.md5(""))
    }

    @Test
    fun retryInterceptorMovesOnToTheNextBaseUrlUntilOneSucceeds() {
        // The socket is closed when use ends, leaving a local port that refuses connections.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val failing = TestServer()
        val working = TestServer()
        // The failing server answers 500 on /x.
        failing.codes["/x"] = 500
        val interceptor = RetryAndChangeUrlInterceptor()
        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
        try {
            interceptor.setAllBaseUrl(arrayOf(dead, failing.url, working.url))
            // The dead URL refuses, failing answers 500, and working's 200 is the response
            // returned.
            client.newCall(Request.Builder().url("$dead/x").build()).execute().use { assertEquals(200, it.code()) }
            // Each server is hit once, because the interceptor moves on after a single failure per
            // URL.
            assertEquals(1, failing.on("/x").size)
            assertEquals(1, working.on("/x").size)

            // With every URL refusing connections, the call ends in an IOException.
            interceptor.setAllBaseUrl(arrayOf(dead, dead))
            try {
                client.newCall(Request.Builder().url("$dead/x").build()).execute()
                fail("every url is down")
            } catch (expected: IOException) {
            }
        } finally {
            failing.close()
            working.close()
        }
    }

    @Test
    fun getAdidSetsTheIdFromTheAdvertisingService() {
        val app = RuntimeEnvironment.getApplication()
        // Makes the package known to the package manager before the lookup.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val binder = object : Binder() {
            // Answers any transaction with no exception followed by the id string, which is the
            // reply the client reads.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                reply!!.writeNoException()
                reply.writeString("ad-id-1")
                return true
            }
        }
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        // Binding this intent hands back the binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.google.android.gms", "AdService"), binder
        )
        var back: String? = null
        // The callback can arrive later, so the result is awaited.
        AdvertisingIdClient.getAdid(app) { back = it }
        await { back != null }
        assertEquals("ad-id-1", back)
        // getAdid also stores the id in MConstant.ADID.
        assertEquals("ad-id-1", MConstant.ADID)
    }
}
