package com.star

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The report server for tests: answers each path with the code set for it (20000 by default) and keeps what arrived. */
class TestServer : Dispatcher() {
    class Received(val path: String, val headers: Headers, val body: String)

    private val server = MockWebServer().also { it.setDispatcher(this); it.start() }
    val url: String = server.url("/").toString().removeSuffix("/")
    val received = CopyOnWriteArrayList<Received>()
    val codes = ConcurrentHashMap<String, Int>()
    var configValue = "[]"

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path
        val code = codes[path] ?: 20000
        received.add(Received(path, request.headers, request.body.readUtf8()))
        val data = when (path) {
            "/system-time" -> JSONObject().put("timestamp", System.currentTimeMillis() / 1000 - 100)
            "/v1/network/probe" -> JSONObject().put("IP", "client-address")
            "/common/config" -> JSONObject().put("value", configValue)
            else -> JSONObject()
        }
        // a code that is an HTTP status is answered as that status
        return MockResponse().setResponseCode(if (code in 100..599) code else 200).setBody(JSONObject().put("code", code).put("message", "m$code").put("data", data).toString())
    }

    fun on(path: String) = received.filter { it.path == path }

    fun close() = server.shutdown()
}

/** Waits for [done], running the main looper's tasks meanwhile. */
fun await(millis: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
