/*
 * Maps a list position to its log's key; positions outside items throw IndexOutOfBoundsException.
 */
package com.norvirix.yiyudevice.ui.logs

import com.norvirix.yiyudevice.data.ActivityLog

class LogsItemKey(
    private val key: (ActivityLog) -> Any,
    private val items: List<ActivityLog>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
