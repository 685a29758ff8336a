/*
 * An immutable settings holder whose defaults equal the fallbacks loadOptions passes to
 * SharedPreferences, so a missing key and an unloaded Options agree.
 */
package com.torvotix

/** The settings that torvotix.loadOptions reads from the app's SharedPreferences. */
class Options(
    private val enabled: Boolean = true,
    private val scanInterval: Int = 60,
    val keepAlwaysRecent: Boolean = false
) {
    fun isEnabled() = enabled

    /** Seconds between network scans; zero or less turns scanning off. */
    fun getScanInterval() = scanInterval
}
