/*
 * Turns a list index into the content type of the device at that position.
 */
package com.norvirix.yiyudevice.ui.logs

internal class DevicePickerItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
