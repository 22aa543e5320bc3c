/*
 * Each tick posts work to the fragment's handler that writes the wall-clock time into the tagged
 * text view and into the view model's data map.
 */
package com.galrivio.gameppmonitor.ui.main

import androidx.constraintlayout.widget.ConstraintLayout

import com.galrivio.gameppmonitor.R
import com.galrivio.gameppmonitor.ui.view.XTextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimerTask

/**
 * Updates the current time text and stores it in the data map
 */
class InitViewTimerTask(private val fragment: MainFragment) : TimerTask() {
    override fun run() {
        fragment.mHandler.post {
            val rootView =
                fragment.rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent)
            // A missing view skips both the map write and the text update. A null map still lets
            // the text update.
            val textView = rootView.findViewWithTag<XTextView?>("CurrentTime")

            if (textView != null) {
                // HH gives the 24-hour form, e.g. 21:07:05.
                val d =
                    SimpleDateFormat("HH:mm:ss").format(Date())

                val map =
                    fragment.viewModel.mDataMap.value
                if (map != null) {
                    map["CurrentTime"] = d
                }

                textView.setText(d)
            }
        }
    }
}
