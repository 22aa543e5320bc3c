/*
 * Immutable CPU snapshot: a name plus integer fan, frequency, temperature, usage and wattage
 * readings.
 */
package com.galrivio.gameppmonitor.bean

data class Cpu(
    val fan: Int,
    val freq: Int,
    val name: String,
    val temp: Int,
    val usage: Int,
    val watt: Int
)
