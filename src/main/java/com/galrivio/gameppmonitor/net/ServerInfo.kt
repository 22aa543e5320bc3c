package com.galrivio.gameppmonitor.net

/**
 * The monitoring server's answer: a code, and for the PC list the user's PCs.
 */
data class ServerInfo(val code: Int, val data: List<Client>) {
    data class Client(val mid: String, val name: String)
}
