/*
 * A key selector that returns null for every item, whatever it is given.
 */
package com.norvirix.yiyudevice.ui.ponds

val NullItemKey: (Any?) -> Any? = { null }
