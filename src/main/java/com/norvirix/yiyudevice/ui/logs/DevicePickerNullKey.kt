package com.norvirix.yiyudevice.ui.logs

/**
 * Key or content-type lambda that returns null for every item.
 */
internal object DevicePickerNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Nothing? = null
}
