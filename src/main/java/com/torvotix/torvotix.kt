/*
 * Keeps the app's entries, options, language, scan results and the showing main screen in
 * companion fields, one copy per process. Each time the screen is created or handed a new intent,
 * open runs its load, start-service, reschedule and refresh steps in that order. Entries move
 * between alarmdata.xml and the list through loadAlarms and saveAlarms. Each entry's list index
 * doubles as the request code of its scheduled broadcast, so any reorder or removal must be
 * followed by rescheduleAlarms.
 */
package com.torvotix

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.os.PowerManager
import android.util.Xml
import android.widget.ArrayAdapter
import android.widget.ListView
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The main screen and launcher: it loads the options and entries, starts OnLock_Service,
 * reschedules the entries and lists them. Its companion holds the app's state, which the receiver
 * and the service reach without an instance.
 */
class torvotix : Activity() {

    companion object {
        /**
         * The stored entries. An entry's index is also the request code used by rescheduleAlarms
         * and the alarmindex extra.
         */
        private val alarms = ArrayList<Alarm>()
        private val scannedAlarms = ArrayList<Alarm>()
        private val devices = ArrayList<Alarm>()
        /**
         * The edit buffer that addAlarm copies; newAlarmEdit replaces it with a fresh entry due
         * now.
         */
        private var alarmEdit = Alarm()
        private var alarmsChanged = false
        /**
         * Index of the checked list row, or -1 for none.
         */
        private var selected = -1
        private var options = Options()
        private var optionsLoaded = false
        private var language = ""
        private var locale: Locale? = null
        private var languageLoaded = false
        private var recentWidgetIdsLoaded = false
        private var scanning = false
        private var vendors: HashMap<String, String>? = null
        private var localIp: String? = null
        private var networkPrefix = ""
        private var scheduledScanCount = 0
        private var completedScanCount = 0
        /**
         * The main screen currently showing, set by open and cleared by onDestroy; refreshAlarms
         * does nothing while it is null.
         */
        @SuppressLint("StaticFieldLeak")
        private var shown: torvotix? = null
        /** The neighbour table that scanNetwork reads. */
        var arpPath = "/proc/net/arp"
        val alarmConfig = AlarmConfig()

        private fun prefs(context: Context) = context.getSharedPreferences("options", Context.MODE_PRIVATE)

        fun loadOptions(context: Context) {
            val p = prefs(context)
            options = Options(
                p.getBoolean("enabled", true),
                p.getInt("scanInterval", 60),
                p.getBoolean("keepAlwaysRecent", false)
            )
            optionsLoaded = true
        }

        fun getOptions() = options
        fun isOptionsLoaded() = optionsLoaded

        fun loadLanguage(context: Context) {
            // Falls back to the device's language when none was saved, so language is never null
            // after this.
            language = prefs(context).getString("language", null) ?: Locale.getDefault().language
            languageLoaded = true
        }

        fun applyLanguage() {
            locale = Locale(language)
        }

        fun isLanguageLoaded() = languageLoaded

        /** The string resource of that name, in the applied language. */
        fun getStringByName(context: Context, name: String): String {
            var res = context.resources
            locale?.let {
                val config = Configuration(res.configuration)
                config.setLocale(it)
                res = context.createConfigurationContext(config).resources
            }
            // getIdentifier returns 0 for a name with no string resource, and getString(0) then
            // throws Resources.NotFoundException.
            return res.getString(res.getIdentifier(name, "string", context.packageName))
        }

        /** Widget IDs from filesDir/fileName, <ids><id>…</id></ids>; with no file they stay absent. */
        fun loadRecentWidgetIds(context: Context, fileName: String) {
            // The flag is set before the existence check, so a missing file still counts as loaded
            // while the recent IDs keep their earlier value.
            recentWidgetIdsLoaded = true
            val file = File(context.filesDir, fileName)
            if (!file.exists()) return
            val ids = ArrayList<Int>()
            file.inputStream().use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, "UTF-8")
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "id")
                        ids.add(parser.nextText().trim().toInt())
                }
            }
            ClockWidgetProvider.setRecentIDs(ids)
        }

        fun isRecentWidgetIdsLoaded() = recentWidgetIdsLoaded

        fun loadAlarms(context: Context) {
            // Clearing first means a missing file leaves an empty list rather than the previous
            // entries.
            alarms.clear()
            val file = File(context.filesDir, "alarmdata.xml")
            if (!file.exists()) return
            file.inputStream().use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, "UTF-8")
                var alarm: Alarm? = null
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    // Each alarm tag appends a new entry at once, and every other tag's text goes
                    // to the latest entry through setField. Field tags before the first alarm tag
                    // are dropped because alarm is still null. For example,
                    // <alarm><label>A</label><day>5</day></alarm> adds one entry labelled A, due
                    // on day 5, with the rest of its date and time taken from now.
                    when (parser.name) {
                        "alarms" -> {}
                        "alarm" -> alarm = Alarm().also { alarms.add(it) }
                        else -> alarm?.setField(parser.name, parser.nextText())
                    }
                }
            }
        }

        /** Writes the entries to dir/fileName; bFlag is unused. */
        fun saveAlarms(dir: String, fileName: String, bFlag: Boolean) {
            // FileOutputStream truncates the file, so the document holds exactly the current list;
            // use closes the stream even when serializing throws.
            FileOutputStream(File(dir, fileName)).use { out ->
                val s = Xml.newSerializer()
                s.setOutput(out, "UTF-8")
                s.startDocument("UTF-8", true)
                s.startTag(null, "alarms")
                for (alarm in alarms) {
                    s.startTag(null, "alarm")
                    for ((name, value) in alarm.getFields()) s.startTag(null, name).text(value).endTag(null, name)
                    s.endTag(null, "alarm")
                }
                s.endTag(null, "alarms")
                s.endDocument()
            }
        }

        fun getAlarm(index: Int) = alarms.getOrNull(index)

        /**
         * Matches by label alone and returns the first hit, or null; two entries that share a
         * label cannot be told apart here.
         */
        fun findAlarm(alarm: Alarm) = alarms.firstOrNull { it.getLabel() == alarm.getLabel() }

        fun getAlarmEdit() = alarmEdit

        fun newAlarmEdit() {
            alarmEdit = Alarm()
        }

        /** Appends a copy of the edit buffer, which the caller goes on to reuse. */
        fun addAlarm(context: Context, bSave: Boolean) {
            val alarm = Alarm()
            // Copying field by field through the text pairs means the new entry shares no object
            // with the buffer.
            for ((name, value) in alarmEdit.getFields()) alarm.setField(name, value)
            alarms.add(alarm)
            alarmsChanged = true
            // Without bSave the entry lives only in memory until a later saveAlarms, and a
            // loadAlarms before that drops it.
            if (bSave) saveAlarms(context.filesDir.toString(), "alarmdata.xml", false)
        }

        fun updateAlarm(context: Context, alarm: Alarm) {
            // Re-arms every entry from the current list, so an entry changed in place is scheduled
            // at its new time.
            alarmsChanged = true
            rescheduleAlarms(context)
        }

        fun setAlarmsChanged(b: Boolean) {
            alarmsChanged = b
        }

        fun getScannedAlarms() = scannedAlarms

        fun sortAlarms() {
            // sortBy is stable, so entries due at the same millisecond keep their order. Because
            // indices are request codes, rescheduleAlarms must run afterwards so that each code
            // carries its new entry's time.
            alarms.sortBy { it.getTimeInMillis() }
        }

        fun clearSelection() {
            selected = -1
            shown?.findViewById<ListView>(R.id.alarms)?.clearChoices()
        }

        /** Redraws the main screen's list, label and date and time, when it is showing. */
        fun refreshAlarms() {
            val activity = shown ?: return
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val list = activity.findViewById<ListView>(R.id.alarms)!!
            list.adapter = ArrayAdapter(
                activity, android.R.layout.simple_list_item_activated_1,
                alarms.map { it.getLabel() + "\n" + format.format(Date(it.getTimeInMillis())) }
            )
            if (selected in alarms.indices) list.setItemChecked(selected, true)
        }

        /**
         * Arms an exact broadcast to AlarmReceiver for each entry 0..399 that lies ahead, keyed by
         * its index, and cancels the same key for the entries that lie behind.
         */
        fun rescheduleAlarms(context: Context) {
            val now = System.currentTimeMillis()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Entries past index 399 are neither armed nor cancelled.
            for (i in 0 until minOf(alarms.size, 400)) {
                val intent = Intent("com.torvotix.gogogo")
                intent.setClass(context, AlarmReceiver::class.java)
                intent.putExtra("requestCode", i)
                // Each run uses the same request code and explicit intent, so FLAG_UPDATE_CURRENT
                // refreshes the existing PendingIntent instead of adding one, and cancel can find
                // it.
                val pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val at = alarms[i].getTimeInMillis()
                // Only a time strictly after now is armed. With now at 1000 ms, an entry due at
                // 2000 is armed and one due at 1000 is cancelled.
                if (at > now) AlarmReceiver.scheduleAlarm(context, pendingIntent, at)
                else alarmManager.cancel(pendingIntent)
            }
        }

        fun stopAlarm(context: Context) {
            ClockWidgetProvider.vibrate(context, false)
            AlarmReceiver.setRevibeAlarm(context, false)
            alarmConfig.setLaunchedByAlarm(false)
        }

        fun isIgnoringBatteryOptimizations(context: Context) =
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(context.packageName)

        /**
         * Fills getDevices() from the neighbour table, one entry a complete row: label the IP,
         * bssid the MAC, fileName the vendor from oui.txt. No packet is sent.
         */
        fun scanNetwork(context: Context) {
            scanning = true
            try {
                devices.clear()
                // An unreadable table gives no rows, so devices ends up empty; drop(1) removes the
                // header line.
                val rows = try { File(arpPath).readLines().drop(1) } catch (e: Exception) { emptyList() }
                for (row in rows) {
                    val cols = row.trim().split(Regex("\\s+"))
                    if (cols.size < 4 || cols[3] == "00:00:00:00:00:00") continue
                    val device = Alarm()
                    device.setLabel(cols[0])
                    device.setBssid(cols[3])
                    device.setFileName(vendorOf(context, cols[3]))
                    devices.add(device)
                }
            } finally {
                // finally clears the flag even when vendorOf throws, for instance when the oui.txt
                // asset cannot be opened.
                scanning = false
            }
        }

        /** The IEEE list's name for the MAC's first three octets, "" when it is not listed. */
        private fun vendorOf(context: Context, mac: String): String {
            // The map is built once and then cached in vendors. Each line holding (hex) after its
            // prefix maps the text before it to the text after it, so 00-00-0C (hex) Name gives
            // the key 00-00-0C.
            val map = vendors ?: HashMap<String, String>().also { map ->
                context.assets.open("oui.txt").bufferedReader().forEachLine { line ->
                    val i = line.indexOf("(hex)")
                    if (i > 0) map[line.substring(0, i).trim()] = line.substring(i + 5).trim()
                }
                vendors = map
            }
            // The first eight characters hold the three octets. Uppercasing and swapping colons
            // for dashes turns 00:00:0c:11:22:33 into the key 00-00-0C.
            return map[mac.take(8).uppercase(Locale.US).replace(':', '-')] ?: ""
        }

        fun getDevices() = devices
        fun isScanning() = scanning

        fun formatIpAddress(wifiInfo: WifiInfo?): String {
            val ip = wifiInfo?.ipAddress ?: 0
            return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip ushr 24}"
        }

        fun setLocalIp(ip: String) {
            localIp = ip
        }

        fun getLocalIp() = localIp

        fun setNetworkPrefix(prefix: String) {
            networkPrefix = prefix
        }

        fun getScheduledScanCount() = scheduledScanCount
        fun setScheduledScanCount(i: Int) { scheduledScanCount = i }
        fun getCompletedScanCount() = completedScanCount
        fun setCompletedScanCount(i: Int) { completedScanCount = i }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        open(intent)
    }

    // The callers open this screen with SINGLE_TOP, so a showing screen gets their intent here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    override fun onDestroy() {
        // Cleared only when it still points here, since a newer instance may already have replaced
        // it.
        if (shown === this) shown = null
        super.onDestroy()
    }

    private fun open(intent: Intent) {
        // Options and entries load before the service starts and before rescheduling, so both work
        // on the file's current list.
        loadOptions(this)
        loadAlarms(this)
        startService(Intent(this, OnLock_Service::class.java))
        rescheduleAlarms(this)
        // shown is set before refreshAlarms, which returns at once while it is null.
        shown = this
        selected = intent.getIntExtra("alarmindex", -1)
        refreshAlarms()
        // Ringing restarts on every open while the flag is set, including a new intent delivered
        // to a screen already showing.
        if (alarmConfig.isLaunchedByAlarm()) {
            ClockWidgetProvider.vibrate(this, true)
            AlarmReceiver.setRevibeAlarm(this, true)
        }
    }
}
