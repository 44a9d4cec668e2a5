package com.norvirix.yiyudevice.ui.logs

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
