package com.norvirix.yiyudevice.ui.logs

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object NoItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
