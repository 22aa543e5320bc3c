package com.galrivio.gameppmonitor

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the navigation graph: the dashboard first, sign-in when no user is stored.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
