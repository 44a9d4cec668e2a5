/*
 * Cleans up phone input typed on the registration screen.
 */
package com.norvirix.yiyudevice.ui

import kotlin.text.Regex

/** 去掉空白、括号、连字符和 +86/86 前缀；符合中国大陆手机号格式时返回号码，否则返回 null。 */
fun normalizeRegistrationPhone(raw: String): String? {
    val compact = raw.replace(Regex("[\\s()\\-]"), "")
    val local = when {
        compact.startsWith("+86") -> compact.drop(3)
        // Checked after "+86", so "+8613812345678" and "86 138-1234-5678" both reduce to
        // "13812345678".
        compact.startsWith("86") -> compact.drop(2)
        else -> compact
    }
    // Accepts exactly 11 digits: a 1, then 3–9, then nine more digits.
    return local.takeIf { it.matches(Regex("^1[3-9][0-9]{9}$")) }
}
