/*
 * One disk's name with integer temperature, total and usage readings.
 */
package com.galrivio.gameppmonitor.bean

data class Disk(
    val name: String,
    val temp: Int,
    val total: Int,
    val usage: Int
)
