package com.norvirix.yiyudevice.ui.logs

/**
 * Returns null for every item, so all items share one content type.
 */
object LogsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
