/*
 * Runs a started service that passes each start request to its own background thread, shows a
 * toast there and then stops itself for that request. onCreate must run first, because it builds
 * the HandlerThread, its Looper and the handler that the other methods use. onStartCommand wraps
 * the start id in a Message and posts it. handleMessage then calls stopSelf with that id.
 * onDestroy quits the looper so the thread's loop ends.
 */
package com.telradex.common.bullet

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.widget.Toast

class BulletService : Service() {

    private var serviceHandler: ServiceHandler? = null
    private var serviceLooper: Looper? = null

    protected var context: Context = this

    private inner class ServiceHandler(serviceLooper: Looper) : Handler(serviceLooper) {

        override fun handleMessage(msg: Message) {
            try {
                Toast.makeText(context.applicationContext, "Bullet service handleMessage", Toast.LENGTH_SHORT).show()

            } catch (e: Exception) {
                Thread.currentThread().interrupt()
            }

            // stopSelf(startId) stops the service only if this id is the latest one delivered, so
            // a newer start request keeps it running.
            stopSelf(msg.arg1)
        }
    }

    override fun onCreate() {
        val thread = HandlerThread("BulletServiceThread", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        serviceLooper = thread.looper
        serviceHandler = ServiceHandler(serviceLooper!!)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "Bullet service starting", Toast.LENGTH_SHORT).show()

        // serviceHandler is null only before onCreate has run, and in that case no message is
        // sent.
        val msg = serviceHandler?.obtainMessage()
        msg?.arg1 = startId
        if (msg != null) {
            serviceHandler?.sendMessage(msg)
        }

        // START_STICKY asks the system to recreate the service after it is killed, and then intent
        // may arrive as null.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Toast.makeText(this, "Bullet service finished", Toast.LENGTH_SHORT).show()
        // Quitting the looper drops any messages still queued and lets the background thread
        // finish.
        serviceLooper?.quit()
        super.onDestroy()
    }
}
