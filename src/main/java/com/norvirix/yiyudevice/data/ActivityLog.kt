/*
 * Holds one activity event, with a default for every field so a record can be built even when
 * values are missing.
 */
package com.norvirix.yiyudevice.data

data class ActivityLog(
    val eventId: String = "",
    val occurredAt: String? = null,
    val category: String = "operation",
    val level: String? = null,
    val deviceId: String? = null,
    val deviceLabel: String? = null,
    val title: String = "",
    val detail: String? = null,
    val actorEmail: String? = null,
    val status: String? = null,
    val eventCode: String? = null,
) {
    /**
     * Computed from eventId on each read, so id and eventId always match.
     */
    val id: String get() = eventId
}
