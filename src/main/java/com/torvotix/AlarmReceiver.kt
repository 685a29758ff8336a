/*
 * Receives alarm broadcasts and turns them into screens or vibration. It checks the loaded
 * options, then handles one of three cases: on the revibe action it repeats the vibration, on
 * home-key codes -4, -3 and -2 it acts directly, and otherwise it arms a fallback alarm 30 seconds
 * out and opens the alarm screen for a request code in 0..399. The companion builds three kinds of
 * alarm: a one-shot "safe" wall-clock alarm under request code -583, a repeating revibe alarm
 * every 70 seconds on elapsed time, and a general exact wall-clock alarm. Cancelling works only
 * because the cancel paths rebuild the same action, component and request code, so the system
 * matches the PendingIntent that already exists.
 */
package com.torvotix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

class AlarmReceiver : BroadcastReceiver() {

    companion object {

        /**
         * Arms a one-shot wall-clock alarm delayMs from now; for example, 30000 fires 30 s later.
         * Because the action, component and request code are fixed, a second call yields a
         * matching PendingIntent, and the new alarm replaces the pending one instead of adding
         * another.
         */
        fun scheduleSafeAlarm(context: Context, delayMs: Long) {
            val intent = Intent("com.torvotix.safealarm").apply {
                setClass(context, AlarmReceiver::class.java)
                putExtra("requestCode", -583)
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                -583,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            scheduleAlarm(context, pendingIntent, System.currentTimeMillis() + delayMs)
        }

        /**
         * Rebuilds an Intent with the same action and component as scheduleSafeAlarm and uses the
         * same request code -583, so getBroadcast returns the matching PendingIntent. Extras play
         * no part in that match. Both the PendingIntent itself and the AlarmManager entry are then
         * cancelled.
         */
        fun cancelSafeAlarm(context: Context) {
            Intent("com.torvotix.safealarm").apply {
                setClass(context, AlarmReceiver::class.java)
                putExtra("requestCode", -583)
            }.also { intent ->
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    -583,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                pendingIntent?.let {
                    it.cancel()
                    alarmManager.cancel(it)
                }
            }

        }

        /**
         * With bSet true, schedules the repeating alarm only while ClockWidgetProvider reports
         * vibrating, so a call made while not vibrating leaves any existing alarm as it is. With
         * false, cancels the alarm matched by this action and request code 0.
         */
        fun setRevibeAlarm(context: Context, bSet: Boolean) {

            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.torvotix.revibeservice"
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // 70 s in milliseconds, that is 70000; used as both the first delay and the repeat
            // period.
            val interval = 70 * 1000L
            if (bSet) {
                if (ClockWidgetProvider.isVibrating()) {
                    // ELAPSED_REALTIME_WAKEUP counts from boot, so changing the wall clock does
                    // not shift this alarm.
                    alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + interval,
                        interval,
                        pendingIntent
                    )
                }
            } else alarmManager.cancel(pendingIntent)
        }

        /**
         * triggerAt is wall-clock milliseconds because of RTC_WAKEUP. On M and later,
         * setExactAndAllowWhileIdle lets the alarm fire during Doze. On KitKat to Lollipop,
         * setExact is needed because plain set became inexact from KitKat on. Below KitKat, set is
         * already exact.
         */
        fun scheduleAlarm(context: Context, intent: PendingIntent, triggerAt: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ->
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, intent)
                else ->
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, intent)
            }
        }
    }

    /**
     * Opens SimpleAlarmView. NEW_TASK is required when starting an activity from a receiver
     * context, and CLEAR_TOP with SINGLE_TOP reuses a running instance instead of stacking
     * another.
     */
    private fun startMainActivity(context: Context) {
        Intent().apply {
            setClass(context, SimpleAlarmView::class.java)
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }.also { context.startActivity(it) }
    }

    /**
     * Options are loaded first, and a disabled option ends handling before anything else runs. If
     * loading throws, the exception is dropped and handling goes on as if enabled.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        try {
            torvotix.loadOptions(context)
            if (!torvotix.getOptions().isEnabled()) return
        } catch (e: Exception) {}

        // While vibrating, vibrates again and sets OnLock_Service.stopRequested. Once vibration
        // has stopped, the receiver cancels its own repeating alarm so it stops firing. This
        // branch returns before the safe alarm is armed.
        if (action == "com.torvotix.revibeservice") {
            if (ClockWidgetProvider.isVibrating()) {
                torvotix.loadOptions(context)
                ClockWidgetProvider.vibrate(context, true)
                OnLock_Service.stopRequested = true
            } else
                setRevibeAlarm(context, false)

            return
        }

        // Every other action re-arms the safe alarm 30000 ms ahead. The safe-alarm action itself
        // falls into the default branch below, so it opens SimpleAlarmView and re-arms again,
        // every 30 s, until home-key code -4 cancels it.
        scheduleSafeAlarm(context, 30000)

        // For "gogogo", the extra is read, and a missing extra gives -1. The home-key branch
        // always returns from onReceive, so it yields no value. Any other action opens
        // SimpleAlarmView and yields -1, which skips the alarm launch below.
        val requestCode = when (action) {
            "com.torvotix.gogogo" -> intent.getIntExtra("requestCode", -1)
            "com.torvotix.gogogohomekey" -> {
                val extra = intent.getIntExtra("requestCode", -1)
                with(Intent()) {
                    setClass(context, torvotix::class.java)

                    // -4 stops the current alarm, reschedules all alarms, cancels the safe alarm
                    // and returns without opening a screen. -3 and -2 tag the launch with
                    // different Uniqid values, and any other code opens torvotix with no tag.
                    when (extra) {
                        -4 -> {
                            torvotix.loadAlarms(context)
                            torvotix.stopAlarm(context)
                            torvotix.rescheduleAlarms(context)
                            cancelSafeAlarm(context)
                            return
                        }
                        -3 -> putExtra("Uniqid", "gogogohomekey1")
                        -2 -> putExtra("Uniqid", "gogogohomekey")
                    }

                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    context.startActivity(this)
                    return
                }
            }
            else -> {
                startMainActivity(context)
                -1
            }
        }

        try {
            torvotix.loadAlarms(context)

            // Only indexes 0..399 open the alarm screen. For example, requestCode 5 uses the alarm
            // at index 5, or a default Alarm() if getAlarm returns null.
            if (requestCode in 0 until 400) {
                val alarm = torvotix.getAlarm(requestCode) ?: Alarm()

                SimpleAlarmView.setAlarm(alarm.type)

                val alarmIntent = Intent().apply {
                    setClass(context, torvotix::class.java)
                    putExtra("Uniqid", "AlarmReceiver")
                    // This is set on shared config inside the apply block, so it takes effect
                    // before startActivity, apart from any intent extra.
                    torvotix.alarmConfig.setLaunchedByAlarm(true)
                    putExtra("alarmindex", requestCode)
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }

                context.startActivity(alarmIntent)
            }
        } catch (e: Exception) {
        }
    }
}
