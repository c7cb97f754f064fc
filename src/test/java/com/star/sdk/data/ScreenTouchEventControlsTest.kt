/*
 * Tests touch collection end to end under Robolectric: each tap sends a DOWN and an UP MotionEvent
 * to ScreenTouchEventControls, and the events land as numbered rows in SQLiteDB under their config
 * id. The tests read those rows and the saved config back to check the per-period tap limit, the
 * counters kept across new instances, their reset when the config changes, and the upload of
 * stored rows to a local TestServer. Rows stay after an error code and are deleted after a
 * success.
 */
package com.star.sdk.data

import android.os.SystemClock
import android.view.MotionEvent
import com.star.TestServer
import com.star.await
import com.star.sdk.data.bean.EventConfigBean
import com.star.sdk.data.controls.ScreenTouchEventControls
import com.star.sdk.data.network.NetWorkApi
import com.star.sdk.data.sqlite.SQLiteDB
import com.star.sdk.data.utils.MConstant
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenTouchEventControlsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: SQLiteDB

    @Before
    fun setUp() {
        // Clears the static singleton by reflection; without this, getInstance would hand back the
        // database built for an earlier test's application.
        SQLiteDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        db = SQLiteDB.getInstance(app)!!
    }

    /**
     * One tap is a DOWN and an UP at the same point, 50 ms apart.
     */
    private fun tap(controls: ScreenTouchEventControls) {
        val now = SystemClock.uptimeMillis()
        controls.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        controls.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 20f, 0))
    }

    private fun numbers(configId: String) = db.queryAllScreenEventData(configId).map { it.number }

    @Test
    fun aTapStoresDownAndUpSharingOneUuidAndSavesTheCounters() {
        tap(ScreenTouchEventControls(app, EventConfigBean("c1", interval = 1, collection_limit = 5)))
        val rows = db.queryAllScreenEventData("c1")
        // Each event takes a number, not each tap, so one tap uses 1 and 2.
        assertEquals(listOf(1L, 2L), rows.map { it.number })
        val bodies = rows.map { JSONObject(it.data).getJSONObject("eventBody") }
        // 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP.
        assertEquals(listOf(0, 1), bodies.map { it.getInt("action") })
        assertEquals(1, bodies.map { it.getString("uuid") }.toSet().size)
        val saved = db.queryEventConfig("c1")!!
        // Both counters count taps, so one tap leaves 1 in each.
        assertEquals(1L to 1L, saved.clickRnk to saved.totalClickRnk)
        assertEquals(SimpleDateFormat("yyyyMMdd").format(MConstant.currentUtcTime).toLong(), saved.starDate)
    }

    @Test
    fun tapsStopAtTheLimitResumeWithTheSameConfigAndStartOverWhenItChanges() {
        val config = EventConfigBean("c2", interval = 1, collection_limit = 2)
        val first = ScreenTouchEventControls(app, config.copy())
        // With a limit of 2, the third tap is dropped: three taps store only four rows.
        repeat(3) { tap(first) }
        assertEquals(listOf(1L, 2L, 3L, 4L), numbers("c2"))
        // A new instance with the same config reads the saved count of 2 and still stores nothing.
        tap(ScreenTouchEventControls(app, config.copy()))
        assertEquals(4, numbers("c2").size)

        // the period is over: a new one starts and the numbers go on from the total
        db.updateEventConfig(db.queryEventConfig("c2")!!.apply { starDate = 20200101 })
        // With the saved period start moved into the past, a new period begins: clickRnk restarts
        // at 1 while totalClickRnk goes on to 3, and the numbers continue from 4.
        tap(ScreenTouchEventControls(app, config.copy()))
        assertEquals(listOf(5L, 6L), numbers("c2").drop(4))
        assertEquals(1L to 3L, db.queryEventConfig("c2")!!.let { it.clickRnk to it.totalClickRnk })

        // Constructing with a changed limit is enough, without any tap: clickRnk goes to 0 and
        // starDate is cleared, while the total of 3 is kept.
        ScreenTouchEventControls(app, config.copy(collection_limit = 3))
        val changed = db.queryEventConfig("c2")!!
        assertEquals(0L to 3L, changed.clickRnk to changed.totalClickRnk)
        assertNull(changed.starDate)
    }

    @Test
    fun storedTapsAreUploadedEveryTenSecondsKeptOnFailureAndDeletedOnSuccess() {
        val server = TestServer()
        NetWorkApi.BASE_URL = server.url
        // Filters on configId c3 so that only this test's uploads are counted; the lambda queries
        // the server again on each call.
        val reports = { server.on(NetWorkApi.EVENT_REPORT_URL).filter { it.body.contains("\"configId\":\"c3\"") } }
        try {
            // An error code on the report path makes the upload fail, so the rows must stay.
            server.codes[NetWorkApi.EVENT_REPORT_URL] = 50000
            tap(ScreenTouchEventControls(app, EventConfigBean("c3", interval = 1, collection_limit = 5)))
            await(15_000) { reports().isNotEmpty() }
            server.codes.clear()
            // Once the error code is removed, the next upload succeeds and the rows are deleted.
            await(15_000) { numbers("c3").isEmpty() }
            // Two reports: the failed one and the successful one.
            assertEquals(2, reports().size)
            val report = reports().last()
            // The successful report carries both events of the tap in one JSON array.
            assertEquals(2, JSONArray(report.body).length())
            assertEquals("android", report.headers["XH-OS"])
            assertEquals(MConstant.PLANT_ID, report.headers["XH-P-ID"])
        } finally {
            server.close()
        }
    }
}
