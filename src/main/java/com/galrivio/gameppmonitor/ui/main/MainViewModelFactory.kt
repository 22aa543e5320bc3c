/*
 * Returns a new MainViewModel built from the handler and application whatever modelClass asks for,
 * so it only suits MainViewModel requests.
 */
package com.galrivio.gameppmonitor.ui.main

import android.app.Application
import android.os.Handler

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainViewModelFactory(val handler: Handler, val application: Application) :
    ViewModelProvider.Factory {

    @Suppress("unchecked_cast")
    override fun <T : ViewModel?> create(modelClass: Class<T>) =
        MainViewModel(handler, application) as T

}
