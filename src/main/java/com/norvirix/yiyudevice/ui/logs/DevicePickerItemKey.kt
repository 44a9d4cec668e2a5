/*
 * Turns a list index into the key of the device at that position.
 */
package com.norvirix.yiyudevice.ui.logs

internal class DevicePickerItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
