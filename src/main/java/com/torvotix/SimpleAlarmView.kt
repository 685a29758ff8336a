/*
 * Shows the alarm screen for the type stored by setAlarm, which must run before the screen opens
 * because onResume reads it. The Stop button sends an explicit broadcast to AlarmReceiver and then
 * closes the screen.
 */
package com.torvotix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

/**
 * The screen shown while an alarm rings: the labels of the stored entries of the fired alarm's
 * type, and a Stop button that ends the ringing through AlarmReceiver's -4 home-key path.
 */
class SimpleAlarmView : Activity() {

    companion object {
        private var alarmType = 0

        fun setAlarm(type: Int) {
            alarmType = type
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.simple_alarm_view)
        findViewById<Button>(R.id.stop)!!.setOnClickListener {
            val intent = Intent("com.torvotix.gogogohomekey")
            intent.setClass(this, AlarmReceiver::class.java)
            intent.putExtra("requestCode", -4)
            sendBroadcast(intent)
            finish()
        }
    }

    // The safe alarm reopens this screen every 30 s, so the list is refilled on each resume.
    override fun onResume() {
        super.onResume()
        // Reloading from alarmdata.xml replaces the shared list, so entries added without saving
        // are gone afterwards.
        torvotix.loadAlarms(this)
        // Walks indices from 0 until getAlarm returns null past the end, then keeps the labels of
        // entries whose type equals alarmType. With types 0 and 3 and an alarmType of 3, only the
        // second label is listed.
        val labels = generateSequence(0) { it + 1 }.map { torvotix.getAlarm(it) }
            .takeWhile { it != null }.filter { it!!.type == alarmType }.map { it!!.getLabel() }
        findViewById<ListView>(R.id.labels)!!.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, labels.toList())
    }
}
