/*
 * Top-level record pairing one Data snapshot with a pc string and an integer ts.
 */
package com.galrivio.gameppmonitor.bean

data class RemoteData(
    val `data`: Data,
    val pc: String,
    val ts: Int
)
