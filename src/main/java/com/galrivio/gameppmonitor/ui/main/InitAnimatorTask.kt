/*
 * Runs on a timer thread and finds three memory indicator dots by tag. It then schedules three
 * tint changes on the fragment's handler: red-green-blue at once, blue-red-green after 800 ms and
 * green-blue-red after 1600 ms. Each step shifts every color one dot to the right, wrapping from
 * the last dot to the first, so the dots appear to rotate. The view lookup happens on the timer
 * thread, while the tint changes run on the handler's looper.
 */
package com.galrivio.gameppmonitor.ui.main

import android.content.res.ColorStateList

import androidx.core.content.ContextCompat

import com.galrivio.gameppmonitor.R
import com.galrivio.gameppmonitor.ui.view.XImageView

import java.util.TimerTask

/**
 * Keeps the fragment only to reach its root view, handler and context. Each run of this task
 * schedules one full three-step pass of the pattern.
 */
class InitAnimatorTask(private val fragment: MainFragment) : TimerTask() {
    override fun run() {
        val memDot1 =
            fragment.rootView.findViewWithTag<XImageView>("memDot1")
        val memDot2 =
            fragment.rootView.findViewWithTag<XImageView>("memDot2")
        val memDot3 =
            fragment.rootView.findViewWithTag<XImageView>("memDot3")

        // If any one of the three tags is absent from the layout, this run schedules no steps at
        // all.
        if (memDot1 != null && memDot2 != null && memDot3 != null) {
            fragment.mHandler.post {
                // requireContext throws when the fragment is no longer attached, which can happen
                // by the time a posted step runs. The catch drops that one step instead of
                // crashing, and later steps still try again on their own.
                try {
                    memDot1.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotRed
                            )
                        )
                    memDot2.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotGreen
                            )
                        )
                    memDot3.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotBlue
                            )
                        )
                } catch (ex: Exception) {
                    // ignore
                }
            }
            // Delays count from the moment this run posts them. With a timer period shorter than
            // 1600 ms, the next run's steps would interleave with these.
            fragment.mHandler.postDelayed({
                try {
                    memDot1.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotBlue
                            )
                        )
                    memDot2.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotRed
                            )
                        )
                    memDot3.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotGreen
                            )
                        )
                } catch (ex: Exception) {
                    // ignore
                }
            }, 800)
            // This is the last step, so the dots stay green-blue-red until the next run posts its
            // first step.
            fragment.mHandler.postDelayed({
                try {
                    memDot1.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotGreen
                            )
                        )
                    memDot2.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotBlue
                            )
                        )
                    memDot3.imageView.imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                fragment.requireContext(),
                                R.color.dotRed
                            )
                        )
                } catch (ex: Exception) {
                    // ignore
                }
            }, 1600)
        }
    }
}
