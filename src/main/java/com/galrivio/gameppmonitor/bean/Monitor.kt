/*
 * A monitor's name and resolution as strings, with an integer frequency.
 */
package com.galrivio.gameppmonitor.bean

data class Monitor(
    val freq: Int,
    val name: String,
    val resolution: String
)
