/*
 * Holds an optional error message; its only field defaults to null.
 */
package com.norvirix.yiyudevice.data

data class ErrorEnvelope(val error: String? = null)
