/*
 * Per-category activity counts; each defaults to zero when not supplied.
 */
package com.norvirix.yiyudevice.data

data class ActivitySummary(
    val today: Int = 0,
    val operation: Int = 0,
    val alert: Int = 0,
    val device: Int = 0,
    val account: Int = 0
)
