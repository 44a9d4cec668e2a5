/*
 * Renders the load-more text inside a row, choosing the busy text when loadingMore is true and the
 * idle prompt otherwise.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LoadMoreLabel(private val loadingMore: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (loadingMore) "加载中…" else "加载更多")
    }
}
