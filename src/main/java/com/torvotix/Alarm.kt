/*
 * Holds one scheduled entry as plain mutable fields whose date and time start at the moment the
 * entry is built. getFields and setField turn an entry into name-value text pairs and back.
 * torvotix uses that pairing to write and read alarmdata.xml and to copy the edit buffer into a
 * new entry. getTimeInMillis turns the stored fields into the instant that scheduling and sorting
 * compare.
 */
package com.torvotix

import java.util.Calendar

/**
 * One entry of the list: its type, a label, a BSSID and a file name, and the date and time it
 * falls due. The scan stores a device's IP, MAC and vendor in label, bssid and fileName.
 */
class Alarm {
    var type = 0
    private var label = ""
    private var bssid = ""
    private var fileName = ""
    private var year = 0
    private var month = 0
    private var day = 0
    private var hourOfDay = 0
    private var minuteOfHour = 0
    private var seconds = 0

    /**
     * Every new entry starts due at the current second, including one built only to receive parsed
     * or copied fields, so any field the file leaves out keeps that time.
     */
    init {
        reset()
    }

    /** Empty texts, type 0, and the date and time of now. */
    fun reset() {
        val c = Calendar.getInstance()
        type = 0
        label = ""
        bssid = ""
        fileName = ""
        year = c[Calendar.YEAR]
        month = c[Calendar.MONTH]
        day = c[Calendar.DAY_OF_MONTH]
        hourOfDay = c[Calendar.HOUR_OF_DAY]
        minuteOfHour = c[Calendar.MINUTE]
        seconds = c[Calendar.SECOND]
    }

    fun getLabel() = label
    fun setLabel(s: String) { label = s }
    fun getBssid() = bssid
    fun setBssid(s: String) { bssid = s }
    fun getFileName() = fileName
    fun setFileName(s: String) { fileName = s }
    fun getYear() = year
    fun setYear(i: Int) { year = i }
    fun getMonth() = month
    fun setMonth(i: Int) { month = i }
    fun getDay() = day
    fun setDay(i: Int) { day = i }
    fun getHourOfDay() = hourOfDay
    fun setHourOfDay(i: Int) { hourOfDay = i }
    fun getMinuteOfHour() = minuteOfHour
    fun setMinuteOfHour(i: Int) { minuteOfHour = i }
    fun getSeconds() = seconds
    fun setSeconds(i: Int) { seconds = i }

    /** The date and time as wall-clock milliseconds; month counts from 0 as in Calendar. */
    fun getTimeInMillis(): Long {
        // Calendar is lenient by default, so out-of-range fields roll over: month 12 becomes
        // January of the following year, and day 0 becomes the last day of the month before.
        val c = Calendar.getInstance()
        c.set(year, month, day, hourOfDay, minuteOfHour, seconds)
        // set leaves the milliseconds of now in place; zeroing them makes two calls with the same
        // fields return the same value.
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** Every stored field by name, as alarmdata.xml holds them. */
    fun getFields() = linkedMapOf(
        "type" to type.toString(), "label" to label, "bssid" to bssid, "fileName" to fileName,
        "year" to year.toString(), "month" to month.toString(), "day" to day.toString(),
        "hourOfDay" to hourOfDay.toString(), "minuteOfHour" to minuteOfHour.toString(),
        "seconds" to seconds.toString()
    )

    /**
     * Unknown names are ignored. A numeric field given text that is not an integer throws
     * NumberFormatException from toInt.
     */
    fun setField(name: String, value: String) {
        when (name) {
            "type" -> type = value.toInt()
            "label" -> label = value
            "bssid" -> bssid = value
            "fileName" -> fileName = value
            "year" -> year = value.toInt()
            "month" -> month = value.toInt()
            "day" -> day = value.toInt()
            "hourOfDay" -> hourOfDay = value.toInt()
            "minuteOfHour" -> minuteOfHour = value.toInt()
            "seconds" -> seconds = value.toInt()
        }
    }
}
