/*
 * Builds the shared Room database and the share API once per process in onCreate. Both are
 * lateinit companion fields, so reading them before then throws.
 */
package com.galrivio.gameppmonitor

import android.app.Application

import androidx.room.Room

import com.galrivio.gameppmonitor.room.AppDatabase
import com.umeng.socialize.UMShareAPI

class MyApplication : Application() {

    companion object {
        lateinit var db: AppDatabase
        lateinit var mShareAPI: UMShareAPI
    }

    override fun onCreate() {
        super.onCreate()
        db = Room.databaseBuilder(this, AppDatabase::class.java, "gameppmonitor.db").build()
        mShareAPI = UMShareAPI.get(this)
    }
}
