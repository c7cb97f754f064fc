/*
 * Fetches the Google advertising ID on a background thread by binding to the Google Play services
 * identifier service and using its binder protocol directly through raw Parcels. getAdid starts a
 * one-off worker thread that calls getGoogleAdId. That method binds with AdvertisingConnection,
 * blocks until the connection hands over the service binder, wraps it in AdvertisingInterface to
 * read the ID, then unbinds. The result is stored in MConstant.ADID and passed to the Callback,
 * both on the worker thread.
 */
package com.star.dot.tools

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

object AdvertisingIdClient {
    fun getAdid(context: Context, back: Callback?) {
        val executor = Executors.newSingleThreadExecutor()
        // Any exception lands in the catch, including a missing Play Store package. MConstant.ADID
        // then keeps its earlier value and the callback receives null.
        executor.execute {
            try {
                MConstant.ADID = getGoogleAdId(context)
                back?.back(MConstant.ADID)
            } catch (e: Exception) {
                e.printStackTrace()
                WCommonUtil.wLogE("获取ADID异常:${e.message}")
                back?.back(null)
            }
        }
        // Shut down once the task is queued, so the thread ends when the task does.
        executor.shutdown()
    }

    @Throws(Exception::class)
    private fun getGoogleAdId(context: Context): String? {
        // The binder read below waits for onServiceConnected, which Android delivers on the main
        // thread, so the wait must not happen there.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return "Cannot call in the main thread" +
                    ", You must call in the other thread"
        }
        var adId: String? = ""
        // Throws NameNotFoundException when the Play Store is not installed, which ends the lookup
        // before any bind.
        context.packageManager.getPackageInfo("com.android.vending", 0)
        val connection = AdvertisingConnection()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
        intent.setPackage("com.google.android.gms")
        // If binding fails, adId stays empty and is returned as is. The finally unbinds even when
        // the read throws.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                val advertisingInterface = AdvertisingInterface(connection.binder)
                adId = advertisingInterface.getId()
            } finally {
                context.unbindService(connection)
            }
        }
        return adId

    }

    private class AdvertisingInterface(private val binder: IBinder) :
        IInterface {
        override fun asBinder(): IBinder? {
            return binder
        }

        @Throws(RemoteException::class)
        fun getId(): String? {
            var id: String?
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                // Sends transaction code 1 with nothing after the token. readException rethrows
                // any error the service reported before the string is read.
                binder.transact(1, data, reply, 0)
                reply.readException()
                id = reply.readString()
            } finally {
                reply.recycle()
                data.recycle()
            }
            return id
        }

        @Throws(RemoteException::class)
        fun isLimitAdTrackingEnabled(paramBoolean: Boolean): Boolean {
            var limitAdTracking = false
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                data.writeInt(if (paramBoolean) 1 else 0)
                binder.transact(2, data, reply, 0)
                reply.readException()
                val limitAdTrackingInt = reply.readInt()
                if (limitAdTrackingInt != 0) {
                    limitAdTracking = true
                }
            } finally {
                reply.recycle()
                data.recycle()
            }
            return limitAdTracking
        }


    }

    private class AdvertisingConnection :
        ServiceConnection {
        var retrieved = false
        /**
         * Holds at most one binder. The service callback puts the binder and the binder getter
         * takes it, blocking the worker until the bind completes.
         */
        private val queue = LinkedBlockingQueue<IBinder>(1)
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                queue.put(service)
            } catch (ignored: InterruptedException) {
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }

        @get:Throws(InterruptedException::class)
        val binder: IBinder
            get() {
                // A second read throws IllegalStateException, because the first take has already
                // emptied the queue.
                check(!retrieved)
                retrieved = true
                return queue.take()
            }
    }

    fun interface Callback {
        fun back(adid: String?)
    }

}
