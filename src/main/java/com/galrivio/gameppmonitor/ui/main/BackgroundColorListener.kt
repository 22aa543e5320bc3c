/*
 * Applies a color picked in the grid to the fragment's root view and its view model, then has the
 * view model persist it.
 */
package com.galrivio.gameppmonitor.ui.main

import androidx.core.content.ContextCompat

import com.galrivio.gameppmonitor.ui.view.ColorGridView

// Save background color
internal class BackgroundColorListener(private val adapter: MainFragment.SettingsAdapter) :
    ColorGridView.OnColorChangedListener {
    override fun onColorChanged(colorRes: Int) {
        // colorRes is a resource id, so it is resolved to a color value before anything uses it.
        val c =
            ContextCompat.getColor(adapter.fragment.requireContext(), colorRes)

        // update view and view model
        adapter.fragment.rootView.setBackgroundColor(c)
        adapter.fragment.viewModel.mBackgroundColor = c

        // save color
        adapter.fragment.viewModel.saveBackgroundColor()
    }
}
