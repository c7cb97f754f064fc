/*
 * Drives ExampleActivity end to end under Robolectric against the report server named by the
 * STUB_URL environment variable. That variable must be set, or the activity's required extra is
 * null. After setup the test waits two seconds, taps three times and destroys the activity. It
 * then waits until the runtime-log upload has answered, no event file is left and no stored screen
 * event remains for the config.
 */
package com.star.example

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.star.await
import com.star.sdk.data.sqlite.SQLiteDB
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Has Robolectric start ExampleActivity against the server in STUB_URL, tap it and wait for the uploads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleLauncher {
    @Test
    fun run() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_SERVER, System.getenv("STUB_URL"))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = controller.get()
        val started = System.currentTimeMillis()
        await(5000) { System.currentTimeMillis() - started > 2000 } // the touch config arrives
        repeat(3) {
            val now = SystemClock.uptimeMillis()
            // Each tap is a down and an up at the same point, 80 ms apart.
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100f, 200f, 0))
        }
        // Destroying the activity triggers its uploads; pause and stop come first to follow the
        // normal lifecycle order.
        controller.pause().stop().destroy()
        await(30_000) {
            activity.logUploadCode != null &&
                activity.fileList().none { it.startsWith("star_dot_") } &&
                SQLiteDB.getInstance(activity)!!.queryAllScreenEventData(ExampleActivity.CONFIG_ID).isEmpty()
        }
        println("example finished; runtime log upload answered ${activity.logUploadCode}")
    }
}
