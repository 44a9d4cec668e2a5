/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.norvirix.yiyudevice.ui.ponds

object DefaultContentTypeLambda : Function1<Any?, Void?> {

    override operator fun invoke(item: Any?): Void? = null
}
