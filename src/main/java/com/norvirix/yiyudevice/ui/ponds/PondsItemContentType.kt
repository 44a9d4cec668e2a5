package com.norvirix.yiyudevice.ui.ponds

// Resolves the lazy-list content type of the item at an index through the caller's function.
class PondsItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
