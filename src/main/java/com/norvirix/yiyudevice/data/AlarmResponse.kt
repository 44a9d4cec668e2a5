/*
 * Bundles status flags, counts and lists of jobs, records and batch items; any list left unset
 * stays null, not empty.
 */
package com.norvirix.yiyudevice.data

data class AlarmResponse(
    val ok: Boolean? = null,
    val configured: Boolean = false,
    val phone: String? = null,
    val counts: AlarmCounts? = null,
    val jobs: List<AlarmJob>? = null,
    val records: List<AlarmDeliveryRecord>? = null,
    val batchItems: List<AlarmBatchItem>? = null
)
