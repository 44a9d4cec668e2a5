/*
 * Adapts a per-item content-type lambda into a lookup by index over a fixed list; an out-of-range
 * index throws.
 */
package com.norvirix.yiyudevice.ui.ponds

class ListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
