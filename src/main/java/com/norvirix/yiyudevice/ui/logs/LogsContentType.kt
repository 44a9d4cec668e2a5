/*
 * Turns a per-item content-type function into one that takes a position in items.
 */
package com.norvirix.yiyudevice.ui.logs

class LogsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
