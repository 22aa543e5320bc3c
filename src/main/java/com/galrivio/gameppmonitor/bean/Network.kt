/*
 * Network traffic as two integers, download and upload.
 */
package com.galrivio.gameppmonitor.bean

data class Network(
    val download: Int,
    val upload: Int
)
