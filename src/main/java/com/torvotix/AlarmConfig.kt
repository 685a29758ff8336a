/*
 * Carries one flag that the main screen checks to start ringing and that stopAlarm clears.
 */
package com.torvotix

/** Whether the main screen was opened by a firing alarm, and so should ring. */
class AlarmConfig {
    private var launchedByAlarm = false

    fun isLaunchedByAlarm() = launchedByAlarm
    fun setLaunchedByAlarm(b: Boolean) { launchedByAlarm = b }
}
