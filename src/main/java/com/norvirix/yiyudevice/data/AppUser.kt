package com.norvirix.yiyudevice.data

/**
 * The signed-in account. visibleName is the server's display fallback when no nickname is set.
 */
data class AppUser(
    val id: Int = 0,
    val displayName: String? = null,
    val visibleName: String = "",
    val phone: String = "",
    val email: String? = null,
    val roleName: String = ""
)
