/*
 * Drives AlarmReceiver directly under Robolectric and checks its effects through the shadow alarm
 * manager and the activities the application starts. The app's state sits in companion objects
 * that outlive a single test, so setUp reloads the entries and stops any ringing first. Each test
 * reads started activities in order through nextStarted, which returns null once none is left.
 */
package com.torvotix

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun setUp() {
        torvotix.loadAlarms(app)
        torvotix.stopAlarm(app)
    }

    /**
     * Calls onReceive on a fresh receiver with the action and request code, using -1 when no code
     * is given.
     */
    private fun receive(action: String, requestCode: Int = -1) =
        AlarmReceiver().onReceive(app, Intent(action).putExtra("requestCode", requestCode))

    /**
     * Picks the alarms pending on the shadow manager whose saved intent has this action.
     */
    private fun scheduled(action: String) =
        alarmManager.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun anAlarmOpensTheMainScreenAndArmsTheSafeAlarm() {
        // Adds two saved entries, index 0 of type 0 and index 1 of type 3, so firing index 1 must
        // carry type 3 through to the alarm screen.
        for ((label, type) in listOf("other" to 0, "fired" to 3)) {
            torvotix.newAlarmEdit()
            torvotix.getAlarmEdit().setLabel(label)
            torvotix.getAlarmEdit().type = type
            torvotix.addAlarm(app, true)
        }
        receive("com.torvotix.gogogo", 1)

        val opened = nextStarted()
        assertEquals(torvotix::class.java.name, opened.component!!.className)
        assertEquals("AlarmReceiver", opened.getStringExtra("Uniqid"))
        assertEquals(1, opened.getIntExtra("alarmindex", -1))
        assertTrue(torvotix.alarmConfig.isLaunchedByAlarm())
        val safe = scheduled("com.torvotix.safealarm").single()
        // The safe alarm must sit about 30 s ahead, within 5 s to allow for the time the test
        // takes.
        assertTrue(Math.abs(safe.triggerAtTime - System.currentTimeMillis() - 30000) < 5000)
        // SimpleAlarmView lists the entries of the fired alarm's type.
        val view = Robolectric.buildActivity(SimpleAlarmView::class.java).setup().get()
        val labels = view.findViewById<ListView>(R.id.labels)!!.adapter
        assertEquals(listOf("fired"), (0 until labels.count).map { labels.getItem(it) })

        // An index with no entry still opens the main screen with that alarmindex.
        receive("com.torvotix.gogogo", 7)
        assertEquals(7, nextStarted().getIntExtra("alarmindex", -1))
    }

    @Test
    fun theSafeAlarmReopensTheAlarmScreenAndRearms() {
        receive("com.torvotix.safealarm", -583)
        assertEquals(SimpleAlarmView::class.java.name, nextStarted().component!!.className)
        // Receiving the safe alarm leaves exactly one pending, so it rearms rather than adding
        // another.
        assertEquals(1, scheduled("com.torvotix.safealarm").size)
    }

    @Test
    fun revibeVibratesWhileRingingAndCancelsItselfAfter() {
        ClockWidgetProvider.vibrate(app, true)
        AlarmReceiver.setRevibeAlarm(app, true)
        assertEquals(70000L, scheduled("com.torvotix.revibeservice").single().interval)
        // Reset first so that the assertion sees only this broadcast's effect.
        OnLock_Service.stopRequested = false
        receive("com.torvotix.revibeservice")
        assertTrue(OnLock_Service.stopRequested)

        // Once vibration is off, a revibe broadcast cancels its own alarm, and arming it again
        // while silent schedules nothing.
        ClockWidgetProvider.vibrate(app, false)
        receive("com.torvotix.revibeservice")
        assertTrue(scheduled("com.torvotix.revibeservice").isEmpty())
        AlarmReceiver.setRevibeAlarm(app, true)
        assertTrue(scheduled("com.torvotix.revibeservice").isEmpty())
        assertTrue(scheduled("com.torvotix.safealarm").isEmpty())
    }

    @Test
    fun theStopButtonEndsTheRingingAndTheOtherHomeKeysOpenTheMainScreen() {
        receive("com.torvotix.gogogo", 0)
        // Discards the main screen this opens, so the later assertNull sees only what Stop starts.
        nextStarted()
        ClockWidgetProvider.vibrate(app, true)
        val view = Robolectric.buildActivity(SimpleAlarmView::class.java).setup().get()
        view.findViewById<Button>(R.id.stop)!!.performClick()
        // The click sends its broadcast; idling the main looper delivers it before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(ClockWidgetProvider.isVibrating())
        assertFalse(torvotix.alarmConfig.isLaunchedByAlarm())
        assertTrue(scheduled("com.torvotix.safealarm").isEmpty())
        assertNull(nextStarted())

        // Codes -3 and -2 each open the main screen, told apart by their Uniqid extra.
        receive("com.torvotix.gogogohomekey", -3)
        assertEquals("gogogohomekey1", nextStarted().getStringExtra("Uniqid"))
        receive("com.torvotix.gogogohomekey", -2)
        assertEquals("gogogohomekey", nextStarted().getStringExtra("Uniqid"))
    }

    @Test
    fun withTheAppDisabledABroadcastChangesNothing() {
        // commit writes synchronously, so the receiver sees enabled false on this broadcast.
        app.getSharedPreferences("options", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit()
        receive("com.torvotix.gogogo", 0)
        assertNull(nextStarted())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertFalse(torvotix.alarmConfig.isLaunchedByAlarm())
    }
}
