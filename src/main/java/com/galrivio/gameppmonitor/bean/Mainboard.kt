/*
 * Mainboard name paired with a single integer temperature reading.
 */
package com.galrivio.gameppmonitor.bean

data class Mainboard(
    val name: String,
    val temp: Int
)
