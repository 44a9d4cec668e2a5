package com.norvirix.yiyudevice.ui.ponds

// Default content type for lazy-list items: none.
object PondsNoContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
