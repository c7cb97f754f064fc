/*
 * Checks three helper objects under Robolectric: ScreenUtils unit conversion, percentage width and
 * margins on an xhdpi 360x640 dp screen; WCommonUtil's MD5 hex string and its lookup of a sensor
 * by type; and FileHelper's files in app storage, where writes append, reading closes the text
 * with one "]" and deletion goes by name prefix.
 */
package com.star.dot

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import com.star.dot.tools.ScreenUtils
import com.star.dot.tools.WCommonUtil
import com.star.dot.tools.file.FileHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun screenUtilsConvertsAndScales() {
        // At xhdpi the density is 2, so 25 dp gives 50 px.
        assertEquals(50, ScreenUtils.dp2px(app, 25f))
        // 25 px divided by 2 is 12.5, and the test expects 13, so the half is rounded up rather
        // than cut off.
        assertEquals(13, ScreenUtils.px2dp(app, 25f))
        // The expected value is computed from getScreenWidth itself, so it holds for whatever
        // width the screen reports; a 720 px width would give 720 * 300 / 750 = 288.
        assertEquals(ScreenUtils.getScreenWidth(app) * 300 / 750, ScreenUtils.getCalculatePercentage(app, 750, 300))
        val view = View(app).apply { layoutParams = ViewGroup.MarginLayoutParams(1, 1) }
        // Only left and bottom are passed, so top and right must keep the 0 that new
        // MarginLayoutParams start with.
        ScreenUtils.setMargin(view, l = 4, b = 8)
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(4, 0, 0, 8), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun wCommonUtilHashesAndFindsTheAskedSensor() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", WCommonUtil.md5("abc"))
        assertEquals("", WCommonUtil.md5(null))
        // No sensor has been added to the manager yet, so the lookup gives null.
        assertNull(WCommonUtil.getSensor(app, Sensor.TYPE_PRESSURE))
        val manager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // An accelerometer alone must not answer a pressure request: the lookup has to match the
        // type, not return the first sensor it finds.
        assertNull(WCommonUtil.getSensor(app, Sensor.TYPE_PRESSURE))
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE))
        assertEquals(Sensor.TYPE_PRESSURE, WCommonUtil.getSensor(app, Sensor.TYPE_PRESSURE)!!.type)
    }

    @Test
    fun fileHelperAppendsClosesAndDeletesByPrefix() {
        assertEquals(-1, FileHelper.getFileSize(app, "a.json"))
        assertTrue(FileHelper.fileWrite(app, "a.json", "[1"))
        FileHelper.fileWrite(app, "a.json", ",2")
        // Reading twice must still leave a single closing bracket, as the next assertion shows.
        FileHelper.fileRead(app, "a.json")
        FileHelper.fileRead(app, "a.json")
        assertEquals("[1,2]", app.openFileInput("a.json").bufferedReader().readText())
        // The size is counted in bytes: five for "[1,2]".
        assertEquals(5, FileHelper.getFileSize(app, "a.json"))
        // only the file's end is closed, however many lines it has
        FileHelper.fileWrite(app, "c.json", "[{\n\"a\":1\n}")
        FileHelper.fileRead(app, "c.json")
        assertEquals("[{\n\"a\":1\n}]", app.openFileInput("c.json").bufferedReader().readText())
        FileHelper.fileWrite(app, "b.txt", "b")
        // Deletion goes by name prefix: "a." removes a.json while b.txt stays.
        FileHelper.deleteAllFile(app, "a.")
        assertFalse(app.fileList().contains("a.json"))
        assertTrue(app.fileList().contains("b.txt"))
    }
}
