/*
 * Memory readings: integer frequency, total and usage, plus a list of detail strings.
 */
package com.galrivio.gameppmonitor.bean

data class Memory(
    val detail: List<String>,
    val freq: Int,
    val total: Int,
    val usage: Int
)
