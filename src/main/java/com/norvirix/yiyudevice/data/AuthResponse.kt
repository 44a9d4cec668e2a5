/*
 * Decoded sign-in status; authenticated is false and user is null when absent.
 */
package com.norvirix.yiyudevice.data

data class AuthResponse(
    val ok: Boolean? = null,
    val authenticated: Boolean = false,
    val user: AppUser? = null
)
