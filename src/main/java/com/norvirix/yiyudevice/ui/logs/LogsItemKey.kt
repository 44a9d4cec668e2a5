package com.norvirix.yiyudevice.ui.logs

class LogsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Maps a list index to its item's key. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
