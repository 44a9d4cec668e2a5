/*
 * Turns timestamp strings and ages in seconds into short Chinese labels. compactDateTime relies on
 * parse, which tries an ISO instant, then an ISO offset date-time, then a plain yyyy-MM-dd
 * HH:mm:ss string. The first two forms are converted to the device's time zone; the plain form is
 * taken as already local.
 */
package com.norvirix.yiyudevice.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * 时间戳 → 紧凑可读。
 */
object Formats {
    private val OUTPUT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    private val PLAIN: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun compactDateTime(raw: String?): String {
        // Null input gives --, while blank or unparseable text is returned unchanged.
        val date = parse(raw) ?: return raw ?: "--"
        return date.format(OUTPUT)
    }

    fun relativeAge(seconds: Int?): String {
        if (seconds == null) return "尚未查询"
        // Negative ages show as 刚刚 rather than as a negative count.
        if (seconds < 0) return "刚刚"
        if (seconds < 60) return "${seconds}秒前"
        // Integer division floors, e.g. 3599 seconds gives 59分钟前 and 3600 gives 1小时前.
        if (seconds < 3600) return "${seconds / 60}分钟前"
        if (seconds < 86400) return "${seconds / 3600}小时前"
        return "${seconds / 86400}天前"
    }

    private fun parse(raw: String?): LocalDateTime? {
        if (raw.isNullOrBlank()) return null
        try {
            return Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDateTime()
        } catch (_: DateTimeParseException) {
        }
        try {
            return OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        } catch (_: DateTimeParseException) {
        }
        try {
            return LocalDateTime.parse(raw, PLAIN)
        } catch (_: DateTimeParseException) {
        }
        return null
    }
}
