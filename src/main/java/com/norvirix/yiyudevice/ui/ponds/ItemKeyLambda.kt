/*
 * Maps a list index to the key computed from that item.
 */
package com.norvirix.yiyudevice.ui.ponds

class ItemKeyLambda(
    private val key: Any?.() -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])
}
