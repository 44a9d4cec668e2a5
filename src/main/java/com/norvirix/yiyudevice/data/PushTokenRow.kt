/*
 * One push-token record whose fields are all nullable and default to null.
 */
package com.norvirix.yiyudevice.data

data class PushTokenRow(
    val id: Int? = null,
    val userId: Int? = null,
    val deviceToken: String? = null,
    val platform: String? = null,
    val environment: String? = null,
)
