/*
 * Maps a list index to its item's content type through the receiver function.
 */
package com.norvirix.yiyudevice.ui.ponds

class ItemContentTypeLambda(
    private val contentType: Any?.() -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
