/*
 * Turns a per-item span lambda into the index-based form a lazy grid expects. The grid's span
 * scope is passed through unchanged, so the lambda can still read values such as maxLineSpan.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ListItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
