/*
 * Hosts the SDK in a single screen. onCreate points both reporting stacks at the server passed in
 * the intent, sets base and game info, writes one dot record and one log line, and builds the
 * touch collector. Every touch goes to both collectors before normal dispatch. onDestroy closes
 * and uploads the event file, uploads the runtime log and then shuts the SDK down.
 */
package com.star.example

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.management.DotDataManagement
import com.star.dot.tools.MConstant
import com.star.sdk.data.bean.EventConfigBean
import com.star.sdk.data.controls.ScreenTouchEventControls
import com.star.sdk.data.network.NetWorkApi

/** A host app's screen: sets the SDK up, forwards its touches and uploads when it finishes. */
class ExampleActivity : Activity() {
    private lateinit var dot: DotDataManagement
    private lateinit var touches: ScreenTouchEventControls
    /**
     * Result code of the runtime-log upload, null until its callback runs; the launcher polls it
     * to learn that the upload answered.
     */
    var logUploadCode: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The server extra is required: without it the !! throws and the screen fails to start.
        val server = intent.getStringExtra(EXTRA_SERVER)!!
        // Both base URLs are written before the SDK instance is created or configured below.
        MConstant.BASE_URLS_OPEN[0] = server
        NetWorkApi.BASE_URL = server
        dot = DotDataManagement.getInstance(this)!!
        // setBaseInfo has to run before addDotData, which is refused until it has.
        dot.setBaseInfo(2, "example", GAME_ID)
        dot.setGameInfo("account-1", "role-1", "server-1")
        dot.addDotData("example_start", "role-1", """{"level":1,"from":"example"}""")
        dot.collectLog("example", "started")
        // Collects at most 10 taps per 1-day period for CONFIG_ID.
        touches = ScreenTouchEventControls(this, EventConfigBean(CONFIG_ID, interval = 1, collection_limit = 10))
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Each event reaches both collectors and is still passed on to super, so the screen's own
        // touch handling is unchanged.
        dot.dispatchTouchEvent(ev)
        touches.dispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // Closes the current event file and uploads it before the SDK is shut down below.
        dot.startLastLogFile()
        dot.uploadLogFile(object : UploadLogFileListener {
            override fun uploadResultBack(code: Int, msg: String?) {
                // Runs when the upload answers, which may be after the activity is already
                // destroyed.
                logUploadCode = code
            }
        })
        dot.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SERVER = "server"
        const val GAME_ID = "1001"
        const val CONFIG_ID = "example-config"
    }
}
