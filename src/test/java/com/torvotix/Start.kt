/*
 * Walks the app's real start path end to end and prints the listed rows and the notification
 * title, so a run shows what a user would see.
 */
package com.torvotix

import android.app.Notification
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does: the launcher intent opens torvotix, which lists the stored
 * entries and starts OnLock_Service, whose foreground notification is then shown.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Loading first makes the list match alarmdata.xml before the one entry is added. Saving
        // lets the screen's own loadAlarms find that entry.
        torvotix.loadAlarms(app)
        torvotix.newAlarmEdit()
        torvotix.getAlarmEdit().setLabel("IP:192.168.1.2\nMAC:00:00:0c:11:22:33\nCompany:Cisco Systems, Inc")
        torvotix.addAlarm(app, true)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup drives the activity through create, start and resume, so open has run by the time
        // it returns.
        val screen = Robolectric.buildActivity(torvotix::class.java, launch).setup().get()
        val list = screen.findViewById<ListView>(R.id.alarms)!!
        println("Main screen lists:")
        for (i in 0 until list.adapter.count) println("  " + list.adapter.getItem(i))

        val started = shadowOf(app).nextStartedService
        assertEquals(OnLock_Service::class.java.name, started.component!!.className)
        // The service is built from the very intent the screen started, so its start command sees
        // what open sent.
        val service = Robolectric.buildService(OnLock_Service::class.java, started).create().startCommand(0, 1).get()
        val title = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        println("Notification: $title")

        assertEquals(1, list.adapter.count)
        assertTrue((list.adapter.getItem(0) as String).startsWith("IP:192.168.1.2\nMAC:"))
        assertEquals(app.getString(R.string.widgetnoti), title)
        // Destroying the service ends its loop before the test finishes.
        service.onDestroy()
    }
}
