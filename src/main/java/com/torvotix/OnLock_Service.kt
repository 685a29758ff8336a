/*
 * Runs a foreground service with a one-second tick loop on a Handler and routes start commands
 * into the same screens that AlarmReceiver opens. All state lives in the companion, so other code
 * can read or set flags such as running and stopRequested. onCreate must run before start(),
 * because it sets appContext and handler. Each tick does three things: it compares the denied
 * counters with their acknowledged states to reopen the main screen after a permission grant, it
 * starts a network scan each scan interval that turns found devices into alarms, and it refreshes
 * the revibe alarm on every new minute. Start commands carry a stop flag, an alarm request code
 * (as an extra or as an action suffix 0..399), a home-key code, or permission-return flags that
 * raise the denied counters.
 */
package com.torvotix

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.util.ArrayList
import java.util.Calendar

@SuppressLint("Registered")
class OnLock_Service : Service() {

    companion object {
        /**
         * Created in onCreate; the tick reposts itself only while this is non-null.
         */
        private var handler: Handler? = null
        /**
         * Minute of the hour seen at the last tick; -1 makes the first tick count as a new minute.
         */
        var lastMinute = -1
        var lastTickTime: Long = 0
        /**
         * Acknowledged copy of overlayDeniedCount. When overlayDeniedCount is 1 and this is still
         * 0, every tick checks canDrawOverlays; once it returns true, the tick opens torvotix and
         * sets this to 1, so the screen reopens once per denial.
         */
        var overlayState = 0
        /**
         * Acknowledged copy of batteryDeniedCount, handled the same way for battery optimization.
         */
        var batteryState = 0
        var overlayDeniedCount = 0
            private set
        var batteryDeniedCount = 0
            private set
        private var lastAlarmIndex = -1
        /**
         * Wall-clock time at which the last scan was scheduled; 0 lets the first eligible tick
         * scan at once.
         */
        var lastScanTime: Long = 0
        /**
         * Multi-line label built from the most recently scanned device.
         */
        var deviceLabel = ""
        var stopRequested = false
        /**
         * A single Calendar that is reset to the tick time on each tick to read the minute.
         */
        var calendar: Calendar = Calendar.getInstance()
            private set
        /**
         * A single shared instance, so removeCallbacks in stopPeriodic matches the runnable that
         * was posted.
         */
        private val periodicTask = PeriodicTask()
        private var pendingStopCode = -1
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
            private set
        /**
         * True from onCreate until onDestroy.
         */
        var running = false
            private set
        var notificationManager: NotificationManager? = null

        private class PeriodicTask : Runnable {
            /**
             * Runs once per second: reopens the main screen after a granted permission,
             * starts the periodic network scan and refreshes the revibe alarm every minute.
             */
            @SuppressLint("NewApi")
            override fun run() {
                try {
                    if (appContext == null) return
                    // Acts only while a denial is unacknowledged. Below M there is no overlay
                    // permission, so the state simply catches up without opening a screen.
                    if (overlayState != overlayDeniedCount) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(appContext!!)) {
                                val i = Intent()
                                i.setClass(appContext!!, torvotix::class.java)
                                i.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                                appContext!!.startActivity(i)
                                overlayState = overlayDeniedCount
                            }
                        } else {
                            overlayState = overlayDeniedCount
                        }
                    }
                    // Same handshake as above, but gated by isIgnoringBatteryOptimizations.
                    if (batteryState != batteryDeniedCount) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (torvotix.isIgnoringBatteryOptimizations(
                                    appContext!!
                                )
                            ) {
                                val i = Intent()
                                i.setClass(appContext!!, torvotix::class.java)
                                i.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                                appContext!!.startActivity(i)
                                batteryState = batteryDeniedCount
                            }
                        } else {
                            batteryState = batteryDeniedCount
                        }
                    }
                    // The interval is in seconds: with 60, a scan starts once more than 60000 ms
                    // have passed since lastScanTime. Zero or less turns scanning off.
                    if (torvotix.getOptions().getScanInterval() > 0) {
                        // lastScanTime is set before the delayed work, so a long scan does not
                        // schedule another within the interval. The isScanning check 2000 ms later
                        // skips the run if a scan is still active.
                        if (System.currentTimeMillis() - lastScanTime > torvotix.getOptions()
                                .getScanInterval() * 1000
                        ) {
                            lastScanTime = System.currentTimeMillis()
                            // The scheduled count rises here, but the completed count rises only
                            // when the delayed block actually runs past isScanning.
                            torvotix.setScheduledScanCount(torvotix.getScheduledScanCount() + 1)
                            // Handler() with no argument binds to the current thread's looper, so
                            // the block runs on the tick's thread 2 s later.
                            Handler().postDelayed({
                                if (!torvotix.isScanning()) {
                                    torvotix.clearSelection()
                                    torvotix.scanNetwork(appContext!!)
                                    val wifiManager =
                                        appContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
                                    val wifiInfo = wifiManager.connectionInfo
                                    val ip = torvotix.formatIpAddress(wifiInfo)
                                    torvotix.setLocalIp(ip)
                                    val networkPrefix =
                                        torvotix.getLocalIp()!!.substring(0, torvotix.getLocalIp()!!
                                            .lastIndexOf(".") + 1
                                        )
                                    torvotix.setNetworkPrefix(networkPrefix)

                                    // Each device becomes a scratch Alarm whose label is the only
                                    // key used to match stored alarms later.
                                    for (device in torvotix.getDevices()) {
                                        deviceLabel = "IP:" + device.getLabel() + "\nMAC:" + device.getBssid() + "\nCompany:" + device.getFileName()
                                        val alarm = Alarm()
                                        alarm.setLabel(deviceLabel)
                                        torvotix.getScannedAlarms().add(alarm)
                                    }
                                    torvotix.refreshAlarms()
                                    torvotix.sortAlarms()
                                    torvotix.setAlarmsChanged(false)
                                    torvotix.clearSelection()
                                    var addedLabel = ""
                                    var bAddAlarm = false
                                    // For each scanned label, the shared edit alarm is reset and
                                    // given that label, and findAlarm looks it up. A miss adds the
                                    // edit alarm and remembers its label. A hit copies the date
                                    // and time fields of the edit alarm, as reset() left them,
                                    // onto the existing alarm and saves it.
                                    for (scanned in torvotix.getScannedAlarms()) {
                                        torvotix.getAlarmEdit().reset()
                                        torvotix.getAlarmEdit().setLabel(scanned.getLabel())
                                        val existing = torvotix.findAlarm(torvotix.getAlarmEdit())
                                        if (existing == null) {
                                            torvotix.addAlarm(appContext!!, false)
                                            addedLabel = torvotix.getAlarmEdit().getLabel()
                                            bAddAlarm = true
                                            continue
                                        }
                                        existing.setYear(torvotix.getAlarmEdit().getYear())
                                        existing.setMonth(torvotix.getAlarmEdit().getMonth())
                                        existing.setDay(torvotix.getAlarmEdit().getDay())
                                        existing.setHourOfDay(torvotix.getAlarmEdit().getHourOfDay())
                                        existing.setMinuteOfHour(torvotix.getAlarmEdit().getMinuteOfHour())
                                        existing.setSeconds(torvotix.getAlarmEdit().getSeconds())
                                        torvotix.updateAlarm(appContext!!, existing)


                                    }
                                    // Writes alarmdata.xml only when this scan produced devices.
                                    if (torvotix.getScannedAlarms().size > 0) torvotix.saveAlarms(
                                        appContext!!.filesDir.toString(),
                                        "alarmdata.xml", false
                                    )
                                    // Emptied so that the next scan starts from an empty list.
                                    torvotix.getScannedAlarms().clear()
                                    if (bAddAlarm) if (torvotix.getOptions().isEnabled()) {
                                        torvotix.newAlarmEdit()
                                        torvotix.getAlarmEdit().setLabel(addedLabel)
                                        torvotix.addAlarm(appContext!!, false)
                                        torvotix.setAlarmsChanged(false)
                                    }
                                    torvotix.refreshAlarms()
                                    torvotix.setCompletedScanCount(torvotix.getCompletedScanCount() + 1)
                                }
                            }, 2000)
                        }
                    }
                    // Records when this tick ran, in wall-clock milliseconds.
                    lastTickTime = System.currentTimeMillis()

                    calendar.timeInMillis = lastTickTime
                    val minute = calendar[Calendar.MINUTE]

                    // Fires once per minute change: ticks at 10:04:59 and 10:05:00 see minute 4,
                    // then 5, and call setRevibeAlarm once, which schedules only while vibrating.
                    if (minute != lastMinute) {
                        lastMinute = minute
                        AlarmReceiver.setRevibeAlarm(appContext!!, true)
                    }
                } finally {
                    // repeat every second while the handler exists
                    if (handler != null)
                        // Because the repost sits in finally, an exception thrown in a tick still
                        // keeps the loop alive; the exception itself propagates after the repost.
                        handler!!.postDelayed(this, 1000)
                }
            }
        }

        /**
         * Stores the notification manager, then posts an ongoing minimum-priority notification on
         * channel "-2" and calls startForeground with id -2. Below Jelly Bean it returns early, so
         * startForeground is not called there. The channel is created only on O and later, where
         * the builder needs an existing channel.
         */
        fun showForegroundNotification(context: Service) {
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return

            val channel: NotificationChannel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = NotificationChannel("-2", "Channel 1", NotificationManager.IMPORTANCE_LOW)
                channel.setSound(null, null)
                notificationManager!!.createNotificationChannel(channel)
            }
            val notificationIntent = Intent(context, torvotix::class.java)
            notificationIntent.putExtra("addNotification", true)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
            // intent. showNotification builds the same intent and request code, so the two share
            // it.
            val pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val builder = NotificationCompat.Builder(context, "-2")
            builder.setContentIntent(pendingIntent)
            builder.setSmallIcon(R.drawable.ic_stat_name)
            builder.setContentTitle(torvotix.getStringByName(context, "widgetnoti"))
            builder.setAutoCancel(true)
            builder.setOnlyAlertOnce(true)
            builder.setAutoCancel(false)
            builder.priority = Notification.PRIORITY_MIN
            val notification = builder.build()
            // FLAG_ONGOING_EVENT and FLAG_NO_CLEAR stop the notification from being swiped away or
            // removed by clear-all.
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR

            context.startForeground(-2, notification)
        }

        /**
         * Uses the stored manager to cancel all notifications this app has posted; it does nothing
         * before a manager is stored.
         */
        fun cancelNotifications(context: Context) {
            if (notificationManager == null) return
            else notificationManager!!.cancelAll()
        }

        /**
         * Removing callbacks first keeps a repeated start from leaving two chains posting. The
         * immediate run then performs one tick, which reposts itself.
         */
        fun start() {
            stopPeriodic()
            periodicTask.run()
        }

        /**
         * Removes the pending tick and cancels the app's notifications.
         */
        fun stopPeriodic() {
            if (handler != null) handler!!.removeCallbacks(periodicTask)
            cancelNotifications(appContext!!)
        }

        /**
         * Loads language, options and recent widget ids on demand, then posts an ongoing
         * minimum-priority notification whose channel name and notification id both come from id.
         * Any exception on the way is dropped, and nothing is posted in that case.
         */
        fun showNotification(context: Context, id: Int) {
            try {
                if (!torvotix.isLanguageLoaded()) {
                    torvotix.loadLanguage(context)
                    torvotix.applyLanguage()
                }
                if (!torvotix.isOptionsLoaded()) torvotix.loadOptions(context)
                if (!torvotix.isRecentWidgetIdsLoaded()) torvotix.loadRecentWidgetIds(context, "alwaysRecentWidgetIds.xml")

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return

                val channel: NotificationChannel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = NotificationChannel(id.toString(), "Channel Name", NotificationManager.IMPORTANCE_LOW)
                    channel.setSound(null, null)
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }
                // Resets the recent widget ids to a new empty list when none exist or when
                // KeepAlwaysRecent is true.
                if (ClockWidgetProvider.getRecentIDs() == null || ClockWidgetProvider.KeepAlwaysRecent()) {
                    ClockWidgetProvider.setRecentIDs(ArrayList())
                }

                val notificationIntent = Intent(context, torvotix::class.java)
                notificationIntent.putExtra("addNotification", true)
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                val builder = NotificationCompat.Builder(context, id.toString())
                builder.setSound(null)
                builder.setContentIntent(pendingIntent)
                builder.setSmallIcon(R.drawable.ic_stat_name)
                builder.setAutoCancel(true)
                builder.setOnlyAlertOnce(true)
                builder.setAutoCancel(false)
                builder.priority = Notification.PRIORITY_MIN

                val notification = builder.build()
                notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR

                val notificationManager2 = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager2.notify(id, notification)
            } catch (ex: Exception) {
            }

        }

    }

    /**
     * Returns null because the service is only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Sets appContext, running and handler, which start(), the tick and onStartCommand all rely
     * on.
     */
    override fun onCreate() {
        super.onCreate()

        appContext = this@OnLock_Service
        running = true
        handler = Handler()
        torvotix.loadOptions(this)
    }

    /**
     * Cancels the revibe alarm and then stops the tick loop before clearing running.
     */
    override fun onDestroy() {
        super.onDestroy()
        AlarmReceiver.setRevibeAlarm(this@OnLock_Service, false)
        stopPeriodic()
        running = false
    }

    /**
     * Every call refreshes the revibe alarm, replaces the notifications with the foreground one,
     * and restarts the tick. Each path returns START_STICKY, so the system may restart the service
     * with a null intent, which stops at the early return below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AlarmReceiver.setRevibeAlarm(this@OnLock_Service, true)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        cancelNotifications(this@OnLock_Service)
        showForegroundNotification(this@OnLock_Service)
        start()

        if (pendingStopCode != -1) showNotification(this@OnLock_Service, -2)

        if (intent == null || intent.extras == null) return START_STICKY
        // "isend" removes the foreground notification and stops the service; this path still
        // returns START_STICKY.
        if (intent.extras!!.getBoolean("isend")) {
            stopForeground(true)
            stopSelf()
            return START_STICKY
        }
        if (intent.action != null) {

            val action = intent.action
            torvotix.loadAlarms(appContext!!)
            var requestCode = -1
            // "com.torvotix.gogogo" carries its index as an extra. Otherwise the index comes from
            // the action suffix: "com.torvotix.gogogo17" gives 17, and no match among 0..399
            // leaves -1.
            if (action == "com.torvotix.gogogo") {
                requestCode = intent.getIntExtra("requestCode", -1)
            } else {
                for (id in 0..399) {
                    if (action == "com.torvotix.gogogo$id") {
                        requestCode = id
                        break
                    }
                }
            }

            var doneBefore = false
            // Unlike AlarmReceiver, code -4 here stops and reschedules alarms and then still opens
            // torvotix without a Uniqid, and it does not cancel the safe alarm. doneBefore makes
            // the home-key path skip the alarm launch.
            if (action == "com.torvotix.gogogohomekey") {
                val homekey = intent.getIntExtra("requestCode", -1)
                val i = Intent()
                i.setClass(appContext!!, torvotix::class.java)

                when (homekey) {
                    -4 -> {
                        torvotix.loadAlarms(appContext!!)
                        torvotix.stopAlarm(appContext!!)
                        torvotix.rescheduleAlarms(appContext!!)
                    }
                    -3 -> i.putExtra("Uniqid", "gogogohomekey1")
                    -2 -> i.putExtra("Uniqid", "gogogohomekey")
                }
                i.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                appContext!!.startActivity(i)
                doneBefore = true
            }
            if (!doneBefore)
                // Only indexes 0..399 open the alarm screen; -1 or 400 does nothing.
                if (requestCode < 0 || requestCode >= 400) {
                } else {
                    val alarmIntent = Intent()
                    alarmIntent.setClass(appContext!!, torvotix::class.java)
                    alarmIntent.putExtra("Uniqid", "AlarmReceiver")
                        alarmIntent.putExtra("alarmindex", requestCode)
                    alarmIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    appContext!!.startActivity(alarmIntent)
                }
        }
        // extras cannot be null here because of the early return above.
        // Set on return from the overlay settings screen; a still-missing permission bumps the
        // counter so the tick loop waits for the grant.
        if (intent.extras!!.getBoolean("bPermission", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(appContext!!)) {
                    overlayDeniedCount++
                }
            }
        }
        // Same pattern for battery optimization: if optimization is still active,
        // batteryDeniedCount goes up, and the tick then watches isIgnoringBatteryOptimizations for
        // the grant.
        if (intent.extras!!.getBoolean("bPermissionBattery", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!torvotix.isIgnoringBatteryOptimizations(this)) {
                    batteryDeniedCount++
                }
            }
        }
        return START_STICKY
    }
}
