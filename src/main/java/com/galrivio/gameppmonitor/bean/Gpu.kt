/*
 * One GPU's name with integer fan, frequency, memory, temperature, usage and wattage readings.
 */
package com.galrivio.gameppmonitor.bean

data class Gpu(
    val fan: Int,
    val freq: Int,
    val memTotal: Int,
    val memUsage: Int,
    val name: String,
    val temp: Int,
    val usage: Int,
    val watt: Int
)
