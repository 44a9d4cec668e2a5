/*
 * Does the same index-to-item adaptation for keys; the key lambda must return a non-null value.
 */
package com.norvirix.yiyudevice.ui.ponds

class ListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
