/*
 * Keeps process-wide ringing state and a widget ID list in static fields, shared by the main
 * screen, stopAlarm and the loader of recent widget IDs.
 */
package com.torvotix

import android.content.Context
import android.os.Vibrator

/** Holds the ringing state and the recent widget IDs; no job shows a widget. */
class ClockWidgetProvider {

    companion object {
        private var vibrating = false
        private var recentIDs: ArrayList<Int>? = null

        fun isVibrating() = vibrating

        /** true gives one burst and counts as vibrating until false cancels it. */
        fun vibrate(context: Context, on: Boolean) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The flag is set before the vibrator call and stays true after the one-second burst
            // ends, until a later call passes false.
            vibrating = on
            if (on) vibrator.vibrate(1000L) else vibrator.cancel()
        }

        fun getRecentIDs() = recentIDs

        fun setRecentIDs(ids: ArrayList<Int>?) {
            recentIDs = ids
        }

        fun KeepAlwaysRecent() = torvotix.getOptions().keepAlwaysRecent
    }
}
