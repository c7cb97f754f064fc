/*
 * Checks DotDataManagement against a TestServer stub. The tests cover base info and server
 * settings, dot records with their merged extension, closing, signing and uploading of event
 * files, device info posts, tap collection and the runtime log. Each test starts from fresh
 * singletons and from constants pointing at the stub. Results are read from the star_dot_ files in
 * the app's files directory or from the requests the stub recorded. Work done on other threads is
 * awaited with await, which also runs the main looper.
 */
package com.star.dot

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import com.star.TestServer
import com.star.await
import com.star.dot.base.DotDataApplication
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.management.BaseInfoManagement
import com.star.dot.management.DotDataManagement
import com.star.dot.tools.LogCollect
import com.star.dot.tools.MConstant
import com.star.dot.tools.file.FileHelper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = DotDataApplication::class)
class DotDataManagementTest {
    private lateinit var server: TestServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = TestServer()
        app = RuntimeEnvironment.getApplication()
        // Both singletons are cleared by reflection, so no state from an earlier test, such as a
        // set game id, survives.
        for (c in listOf(DotDataManagement::class.java, BaseInfoManagement::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Every base URL points at the stub, so no request leaves the test.
        MConstant.BASE_URLS_OPEN.indices.forEach { MConstant.BASE_URLS_OPEN[it] = server.url }
        MConstant.GAME_ID = null
        MConstant.ROLE_ID = null
        MConstant.IP = null
        // Zeroed so that the time-sync assertion only passes on a change made by this test.
        MConstant.timeDifference = 0
        MConstant.otherInfoBean = null
    }

    @After
    fun tearDown() = server.close()

    private fun sdk() = DotDataManagement.getInstance(app)!!

    private fun eventFiles() = app.fileList().filter { it.startsWith("star_dot_") }

    /** Every record in the event files, each file read as the array it becomes once closed. */
    private fun records(): List<JSONObject> = eventFiles().flatMap { name ->
        val text = File(app.filesDir, name).readText()
        // An open event file lacks its closing bracket: text [{"a":1} is read as [{"a":1}].
        val array = JSONArray(if (text.endsWith("]")) text else "$text]")
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun tap(sdk: DotDataManagement) {
        val now = SystemClock.uptimeMillis()
        sdk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        // The down and the up share one point and are 50 ms apart, forming a single tap.
        sdk.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 20f, 0))
    }

    @Test
    fun setBaseInfoReadsServerSettingsUploadsLeftoversAndWritesHardwareInfo() {
        // A leftover unclosed event file, as if from an earlier run.
        FileHelper.fileWrite(app, "star_dot_1.json", """[{"event_name":"left"}""")
        // Served as the value field of the /common/config answer.
        server.configValue = "[3,7]"
        val sdk = sdk()
        sdk.setBaseInfo(2, "prefix", "7")

        // The stub's clock runs 100 s behind, which is 100000 ms, so a difference above 90000
        // still allows for request delay.
        await { MConstant.IP == "client-address" && MConstant.timeDifference > 90_000 }
        await { !app.fileList().contains("star_dot_1.json") }
        // Exactly one file upload, carrying the leftover now closed with its bracket.
        val upload = server.on("/report/file").single().body
        assertTrue(upload.contains("""[{"event_name":"left"}]"""))
        // setBaseInfo also writes the hardware record into a new file.
        assertTrue(records().any { it.optString("event_name") == "log_hardware_info" })
        // Taps are repeated inside the wait because touch records only appear once the server
        // settings have arrived.
        await { tap(sdk); records().any { it.optString("event_name") == "log_screen_touch_event" } }
    }

    @Test
    fun addDotDataIsRefusedBeforeSetBaseInfoThenMergesTheExtension() {
        val sdk = sdk()
        // Refused with a toast and no file, because setBaseInfo hasn't run.
        sdk.addDotData("login", "role-1", """{"level":3}""")
        assertEquals("请先调用setBaseInfo方法", ShadowToast.getTextOfLatestToast())
        assertTrue(eventFiles().isEmpty())

        sdk.setBaseInfo(2, "prefix", "7")
        sdk.addDotData("login", "role-1", """{"level":3,"map":"a"}""")
        val record = records().single { it.optString("event_name") == "login" }
        // The extension's keys land at the top level of the record.
        assertEquals(3, record.getInt("level"))
        assertEquals("a", record.getString("map"))
        assertEquals("role-1", record.getString("distinct_id"))
        // The game id given as the string "7" is stored as the number 7.
        assertEquals(7, record.getInt("game_id"))
        assertTrue(record.getString("log_id").startsWith("Android_"))
    }

    @Test
    fun eventFilesAreClosedSignedUploadedAndDeletedOnlyOnSuccess() {
        val sdk = sdk()
        sdk.setBaseInfo(2, "prefix", "7")
        // Closes the current file, the one holding the hardware record, and uploads it.
        sdk.startLastLogFile()
        await { eventFiles().isEmpty() }
        val form = server.on("/report/file").single().body
        // The multipart form carries the stream prefix and a signature part with a non-empty
        // value.
        assertTrue(form.contains("name=\"stream_prefix\"\r\n") && form.contains("prefix"))
        assertTrue(Regex("name=\"signature\"\r\n(?:.*\r\n)*?\r\n\\S+").containsMatchIn(form))
        assertTrue(form.contains("log_hardware_info") && form.contains("}]"))

        // A code other than 20000 makes the upload fail, so the file must be kept.
        server.codes["/report/file"] = 40001
        sdk.addDotData("kept", "role-1", null)
        sdk.startLastLogFile()
        await { server.on("/report/file").size == 2 }
        // Gives any deletion time to happen, so the next check shows that the file stays.
        Thread.sleep(200)
        // Only the kept record remains, because the earlier file was deleted after its successful
        // upload.
        assertEquals("kept", records().single().getString("event_name"))

        // a record that fills the new file past its size limit closes and uploads it at once
        server.codes.remove("/report/file")
        // 61000 characters of padding.
        sdk.addDotData("big", "role-1", JSONObject().put("pad", "x".repeat(61_000)).toString())
        await { server.on("/report/file").any { it.body.contains("\"big\"") } }
    }

    @Test
    fun deviceInfoIsPostedWithTheBeanFieldsAndOtherInfo() {
        val sdk = sdk()
        sdk.setBaseInfo(2, "prefix", "7")
        // The empty id set next does not replace this one: every post still carries device-1.
        sdk.setDeviceId("device-1")
        sdk.setDeviceId("")
        sdk.setOtherInfo(idfa = "idfa-1", res_version = "res-2")
        sdk.setGameInfo("account-1", "role-1", "server-1")
        sdk.uploadBaseInfo()
        // These calls lead to three posts on /report, sent from other threads, so the wait counts
        // them.
        await { server.on("/report").size == 3 }
        val posted = server.on("/report").map { JSONObject(it.body) }
        // Each post is signed.
        posted.forEach { assertNotEquals("", it.optString("signature")) }
        val data = posted.map { it.getJSONObject("data") }
        assertTrue(data.all { it.getString("device_id") == "device-1" && it.getString("idfa") == "idfa-1" })
        assertTrue(data.all { it.getString("res_version") == "res-2" && it.getString("package_name") == app.packageName })
        assertTrue(data.all { it.has("device_memory") && it.has("device_storage") })
        // the three posts may arrive in any order: setGameInfo's and uploadBaseInfo's carry the role
        assertEquals(listOf("", "role-1", "role-1"), data.map { it.optString("role_id") }.sorted())
        // setGameInfo also stores the account in MConstant.
        assertEquals("account-1", MConstant.accountID)
    }

    @Test
    fun aTapWritesDownAndUpSharingOneIdOnlyWhileCollectionIsOn() {
        val sdk = sdk()
        // Collection is off until switched on, so this tap writes nothing.
        tap(sdk)
        assertTrue(eventFiles().isEmpty())

        sdk.setCollectScreenClickStatus(true)
        tap(sdk)
        val touches = records()
        // ACTION_DOWN is 0 and ACTION_UP is 1, written in that order.
        assertEquals(listOf(0, 1), touches.map { it.getInt("action") })
        // Both halves of the tap share one random_uuid.
        assertEquals(1, touches.map { it.getString("random_uuid") }.toSet().size)
    }

    @Test
    fun runtimeLogAddsUpAcrossFlushesAndIsUploaded() {
        val sdk = sdk()
        val results = LinkedBlockingQueue<Pair<Int, String?>>()
        val listener = object : UploadLogFileListener {
            override fun uploadResultBack(code: Int, msg: String?) {
                results.put(code to msg)
            }
        }
        // MConstant.ROLE_ID is still null here, and the upload is refused with -3.
        sdk.uploadLogFile(listener)
        assertEquals(-3, results.take().first)

        MConstant.ROLE_ID = "role-1"
        // A directory at the log file's path makes the upload fail with -1.
        val notAFile = File(app.filesDir, LogCollect.logFileName).apply { delete(); mkdir() }
        sdk.uploadLogFile(listener)
        assertEquals(-1, results.take().first)
        notAFile.delete()

        sdk.setBaseInfo(2, "prefix", "7")
        (1..25).forEach { sdk.collectLog("game", "line $it") }
        sdk.onDestroy()
        val log = File(app.filesDir, LogCollect.logFileName).readText()
        assertTrue(log.contains("LogMsg:line 1}") && log.contains("LogMsg:line 25}"))

        server.codes["/report/file/s3"] = 50000
        sdk.uploadLogFile(listener)
        // A failed upload reports the server's code and message and keeps the log file.
        assertEquals(50000 to "m50000", results.poll(5, TimeUnit.SECONDS))
        assertTrue(File(app.filesDir, LogCollect.logFileName).exists())
        server.codes.remove("/report/file/s3")
        sdk.uploadLogFile(listener)
        // Success deletes the log file.
        assertEquals(20000, results.poll(5, TimeUnit.SECONDS)!!.first)
        assertFalse(File(app.filesDir, LogCollect.logFileName).exists())
        val form = server.on("/report/file/s3").last().body
        // The form names the runtime_log type and contains the role between underscores and the
        // last line.
        assertTrue(form.contains("runtime_log") && form.contains("_role-1_") && form.contains("line 25"))
    }

    @Test
    fun setBindInfoWritesAHardwareRecordWithTheAccount() {
        val sdk = sdk()
        // Works without setBaseInfo and writes the bind info as a hardware record.
        sdk.setBindInfo("open-1", "google", "a@b.c")
        val record = records().single { it.optString("open_id") == "open-1" }
        assertEquals("log_hardware_info", record.getString("event_name"))
        assertEquals("google", record.getString("open_id_type"))
        assertEquals("a@b.c", record.getString("email"))
    }
}
