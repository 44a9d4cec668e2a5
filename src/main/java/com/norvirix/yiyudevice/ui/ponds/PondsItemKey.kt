package com.norvirix.yiyudevice.ui.ponds

// Resolves the lazy-list key of the item at an index through the caller's key function.
class PondsItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    /**
     * Keys must be unique within the list, since Compose lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
