package com.norvirix.yiyudevice.data

/**
 * A failed request: status is the HTTP status, or 0 when the server could not be reached.
 */
class ApiException(val status: Int, message: String) : Exception(message)
