package com.galrivio.gameppmonitor.bean

/**
 * The sign-in server's answer: code 0 with a token and the user's info, another code on failure.
 */
data class LoginResult(
    val code: Int,
    val token: String,
    val info: Info
) {
    data class Info(
        val id: Int,
        val name: String,
        val avator: String
    )
}
