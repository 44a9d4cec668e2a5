/*
 * Represents one recipient of a farm share and builds a one-line contact label for it.
 */
package com.norvirix.yiyudevice.data

data class FarmShare(
    val recipientUserId: Long = 0,
    val phone: String? = null,
    val email: String? = null,
    val displayName: String? = null
) {
    val contactDisplay: String
        get() {
            // Phone wins over email, then 用户 #id; a blank or whitespace-only name adds nothing,
            // while a name is appended in parentheses.
            var base = phone ?: email ?: "用户 #$recipientUserId"
            val name = displayName?.trim().orEmpty()
            if (name.isNotEmpty()) base += "($name)"
            return base
        }
}
