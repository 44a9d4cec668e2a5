package com.norvirix.yiyudevice.data

import java.text.SimpleDateFormat
import java.util.Locale

/** Formats a timestamp as "yyyy/M/d HH:mm:ss" in the device's local time zone; null when blank or unparseable. */
internal fun formatLocationTime(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val candidates = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd HH:mm:ss"
    )
    for (pattern in candidates) {
        try {
            // A fresh formatter each time, as SimpleDateFormat is not thread-safe. Trailing text
            // after a match is ignored.
            val date = SimpleDateFormat(pattern, Locale.US).parse(raw) ?: continue
            // Prints in the device zone and locale.
            val out = SimpleDateFormat("yyyy/M/d HH:mm:ss", Locale.getDefault())
            return out.format(date)
        } catch (_: Exception) {
            // try next format
        }
    }
    return null
}
