package com.norvirix.yiyudevice.ui.logs

/**
 * Content-type lambda that returns null for every item, so all devices share one content type.
 */
internal object DevicePickerNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
