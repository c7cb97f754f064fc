/*
 * Keeps the running Application in a static field, set in onCreate or by init.
 */
package com.star.dot.base

import android.app.Application

open class DotDataApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        init(this@DotDataApplication)
    }
    companion object {
        /**Application实例*/
        lateinit var INSTANT: Application
        fun init(application: Application) {
            INSTANT = application
        }

        /**
         * Reading INSTANT before init throws, so check this first.
         */
        fun applicationIsInitialized() = ::INSTANT.isInitialized
    }
}
