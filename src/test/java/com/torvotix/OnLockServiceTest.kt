/*
 * Runs OnLock_Service under Robolectric, advancing the main looper with tick so its posted loop
 * runs on simulated time. setUp stores a scan interval of 0, so no scan runs unless a test turns
 * scanning on. tearDown destroys the service so its loop does not carry into the next test. The
 * test that changes options mid-run calls loadOptions so the shared copy follows the stored
 * values.
 */
package com.torvotix

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.junit.After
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
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnLockServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private var service: OnLock_Service? = null

    @Before
    fun setUp() {
        options(0)
        torvotix.loadAlarms(app)
        torvotix.stopAlarm(app)
    }

    @After
    fun tearDown() {
        service?.onDestroy()
    }

    /**
     * Writes with commit so the values are on disk before the service reads them; enabled defaults
     * to true.
     */
    private fun options(scanInterval: Int, enabled: Boolean = true) {
        app.getSharedPreferences("options", Context.MODE_PRIVATE).edit()
            .putInt("scanInterval", scanInterval).putBoolean("enabled", enabled).commit()
    }

    private fun start(intent: Intent = Intent()): OnLock_Service {
        // Builds, creates and starts the service with startId 1, keeping it for tearDown.
        service = Robolectric.buildService(OnLock_Service::class.java, intent).create().startCommand(0, 1).get()
        return service!!
    }

    private fun tick(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun revibeArmed() = alarmManager.scheduledAlarms.any {
        shadowOf(it.operation).savedIntent.action == "com.torvotix.revibeservice"
    }

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun startPostsTheForegroundNotificationAndRunsTheTickLoop() {
        ClockWidgetProvider.vibrate(app, true)
        val shadow = shadowOf(start())
        // The foreground notification uses -2 as both its ID and its channel ID.
        assertEquals(-2, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("-2", notification.channelId)
        assertEquals(app.getString(R.string.widgetnoti), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_stat_name, notification.smallIcon.resId)
        // Vibration was on before start, so starting arms the revibe alarm.
        assertTrue(revibeArmed())
        val before = OnLock_Service.lastTickTime
        // The sleep lets the clock move, so a tick that records the time must leave a larger
        // value.
        Thread.sleep(5)
        tick(1)
        assertTrue(OnLock_Service.lastTickTime > before)

        // A start whose intent carries isend true makes the service stop itself.
        assertTrue(shadowOf(start(Intent().putExtra("isend", true))).isStoppedBySelf)
    }

    @Test
    fun alarmIntentsOpenTheMainScreen() {
        start(Intent("com.torvotix.gogogo").putExtra("requestCode", 3))
        var opened = nextStarted()
        assertEquals(torvotix::class.java.name, opened.component!!.className)
        assertEquals("AlarmReceiver", opened.getStringExtra("Uniqid"))
        assertEquals(3, opened.getIntExtra("alarmindex", -1))
        // With request code -1, the expected alarmindex of 399 comes from the action's suffix.
        start(Intent("com.torvotix.gogogo399").putExtra("requestCode", -1))
        assertEquals(399, nextStarted().getIntExtra("alarmindex", -1))

        ClockWidgetProvider.vibrate(app, true)
        // Code -4 stops vibration and opens the main screen with no Uniqid, unlike -3 and -2
        // below.
        start(Intent("com.torvotix.gogogohomekey").putExtra("requestCode", -4))
        assertFalse(ClockWidgetProvider.isVibrating())
        opened = nextStarted()
        assertEquals(torvotix::class.java.name, opened.component!!.className)
        assertNull(opened.getStringExtra("Uniqid"))
        start(Intent("com.torvotix.gogogohomekey").putExtra("requestCode", -3))
        assertEquals("gogogohomekey1", nextStarted().getStringExtra("Uniqid"))
        start(Intent("com.torvotix.gogogohomekey").putExtra("requestCode", -2))
        assertEquals("gogogohomekey", nextStarted().getStringExtra("Uniqid"))
    }

    @Test
    fun aGrantedPermissionReopensTheMainScreenOnce() {
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Both permissions start out denied, so the start counts one denial each and a tick opens
        // nothing.
        ShadowSettings.setCanDrawOverlays(false)
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val overlay = OnLock_Service.overlayDeniedCount
        val battery = OnLock_Service.batteryDeniedCount
        start(Intent().putExtra("bPermission", true).putExtra("bPermissionBattery", true))
        assertEquals(overlay + 1, OnLock_Service.overlayDeniedCount)
        assertEquals(battery + 1, OnLock_Service.batteryDeniedCount)
        tick(1)
        assertNull(nextStarted())

        // After both are granted, the next tick opens the main screen twice and later ticks open
        // nothing more.
        ShadowSettings.setCanDrawOverlays(true)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        tick(1)
        assertEquals(torvotix::class.java.name, nextStarted().component!!.className)
        assertEquals(torvotix::class.java.name, nextStarted().component!!.className)
        tick(2)
        assertNull(nextStarted())
    }

    @Test
    fun aNewMinuteRearmsTheRevibeAlarmWhileRinging() {
        ClockWidgetProvider.vibrate(app, true)
        start()
        // Cancelled while still ringing, the revibe alarm stays off for ticks within the same
        // minute.
        AlarmReceiver.setRevibeAlarm(app, false)
        tick(1)
        assertFalse(revibeArmed())
        // A lastMinute of -1 matches no real minute, so the next tick counts as a new minute and
        // rearms.
        OnLock_Service.lastMinute = -1
        tick(1)
        assertTrue(revibeArmed())
    }

    @Test
    fun showNotificationPostsAnOngoingNotification() {
        OnLock_Service.showNotification(app, 5)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(5)
        assertEquals("5", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Showing a notification also loads the language and the recent widget IDs.
        assertTrue(torvotix.isLanguageLoaded() && torvotix.isRecentWidgetIdsLoaded())
    }

    @Test
    fun theScanTurnsEachDeviceIntoAnEntry() {
        val known = "IP:192.168.1.2\nMAC:00:00:0c:11:22:33\nCompany:Cisco Systems, Inc"
        val added = "IP:192.168.1.3\nMAC:08:61:95:44:55:66\nCompany:Rockwell Automation"
        val arp = File(app.filesDir, "arp")
        // The header line is dropped and the all-zero row is skipped, leaving two devices.
        arp.writeText(
            "IP address       HW type     Flags       HW address            Mask     Device\n" +
                "192.168.1.2      0x1         0x2         00:00:0c:11:22:33     *        wlan0\n" +
                "192.168.1.3      0x1         0x2         08:61:95:44:55:66     *        wlan0\n" +
                "192.168.1.9      0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
        )
        torvotix.arpPath = arp.path
        torvotix.newAlarmEdit()
        torvotix.getAlarmEdit().setLabel(known)
        // The stored entry's year is set apart from now, so the check below shows entry 0 took the
        // year of entry 1.
        torvotix.getAlarmEdit().setYear(2000)
        torvotix.addAlarm(app, true)
        torvotix.loadAlarms(app)
        // A one-second interval and a lastScanTime of 0 make a scan due on the first tick.
        options(1)
        OnLock_Service.lastScanTime = 0
        val scheduled = torvotix.getScheduledScanCount()
        val completed = torvotix.getCompletedScanCount()
        start()
        tick(2)

        // In memory the known device stays one entry and the new one appears twice, with no fourth
        // entry.
        assertEquals(listOf(known, added, added), (0..2).map { torvotix.getAlarm(it)!!.getLabel() })
        assertNull(torvotix.getAlarm(3))
        assertEquals(torvotix.getAlarm(1)!!.getYear(), torvotix.getAlarm(0)!!.getYear())
        assertEquals(scheduled + 1, torvotix.getScheduledScanCount())
        assertEquals(completed + 1, torvotix.getCompletedScanCount())
        // Reading the file back gives each device once, so the saved list differs from the
        // in-memory one.
        torvotix.loadAlarms(app)
        assertEquals(listOf(known, added), (0..1).map { torvotix.getAlarm(it)!!.getLabel() })
        assertNull(torvotix.getAlarm(2))

        options(0)
        // Interval 0 turns scanning off, and loadOptions refreshes the shared options, so five
        // more seconds schedule no scan.
        torvotix.loadOptions(app)
        OnLock_Service.lastScanTime = 0
        tick(5)
        assertEquals(scheduled + 1, torvotix.getScheduledScanCount())
    }
}
