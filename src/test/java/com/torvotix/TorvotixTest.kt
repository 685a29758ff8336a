/*
 * Robolectric tests drive torvotix's static alarm API and check the results through a shadowed
 * AlarmManager and Vibrator. The tests cover three cases: launching the activity from an alarm,
 * saving and reloading entries, and rescheduling. addEntry builds each entry through the edit
 * buffer, so newAlarmEdit must come before the setters and before addAlarm.
 */
package com.torvotix

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorvotixTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets the tests read back scheduled alarms and the intents saved in their
     * PendingIntents.
     */
    private val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun addEntry(label: String, yearsAhead: Int = 0, type: Int = 0) {
        torvotix.newAlarmEdit()
        torvotix.getAlarmEdit().setLabel(label)
        // The year is shifted from the value the fresh edit holds, so yearsAhead = -1 puts the
        // entry a year behind.
        torvotix.getAlarmEdit().setYear(torvotix.getAlarmEdit().getYear() + yearsAhead)
        torvotix.getAlarmEdit().type = type
        torvotix.addAlarm(app, true)
    }

    @Test
    fun launchedByAnAlarmTheMainScreenRings() {
        // The flag is set before the activity is built, so that setup takes the ringing path.
        torvotix.alarmConfig.setLaunchedByAlarm(true)
        Robolectric.buildActivity(torvotix::class.java, Intent().putExtra("alarmindex", 0)).setup()

        assertTrue(ClockWidgetProvider.isVibrating())
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        assertEquals("com.torvotix.revibeservice", shadowOf(alarmManager.nextScheduledAlarm!!.operation).savedIntent.action)
        torvotix.stopAlarm(app)
    }

    @Test
    fun entriesSurviveSaveAndLoad() {
        torvotix.loadAlarms(app)
        addEntry("IP:10.0.0.2\nMAC:00:00:0c:00:00:01\nCompany:<A & B>", 1, 3)
        // The fields are captured before the reload; a null at index 1 afterwards shows the reload
        // added no duplicate.
        val saved = torvotix.getAlarm(0)!!.getFields()

        torvotix.loadAlarms(app)
        assertEquals(saved, torvotix.getAlarm(0)!!.getFields())
        assertEquals(null, torvotix.getAlarm(1))
    }

    @Test
    fun rescheduleArmsOnlyTheEntriesAheadUnderTheKeysAlarmReceiverReads() {
        torvotix.loadAlarms(app)
        addEntry("behind", -1)
        addEntry("ahead", 1)
        torvotix.rescheduleAlarms(app)

        // single() fails if the "behind" entry was also armed.
        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(torvotix.getAlarm(1)!!.getTimeInMillis(), alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals("com.torvotix.gogogo", intent.action)
        // Index 1 is "ahead", so both the extra and the PendingIntent request code carry 1.
        assertEquals(1, intent.getIntExtra("requestCode", -1))
        assertEquals(1, shadowOf(alarm.operation).requestCode)
    }
}
