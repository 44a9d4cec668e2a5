/*
 * Plain value holder for one alarm delivery entry; every field has a default, so it can be built
 * without arguments.
 */
package com.norvirix.yiyudevice.data

data class AlarmDeliveryRecord(
    val id: Int = 0,
    val jobId: Int = 0,
    val channel: String? = null,
    val eventType: String? = null,
    val success: Int? = null,
    val detail: String? = null,
    val occurredAt: String? = null,
    val voiceText: String? = null,
    val smsContent: String? = null
)
