/*
 * Supplies a lazy-grid item showing StatusExpiryNotice, whose refresh action launches
 * viewModel.refreshStatuses() in the caller's scope, so the suspend call runs outside the click
 * callback.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.norvirix.yiyudevice.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun pondStatusNoticeItem(
    scope: CoroutineScope,
    viewModel: AppViewModel,
): @Composable LazyGridItemScope.() -> Unit = {
    StatusExpiryNotice(onRefresh = {
        scope.launch { viewModel.refreshStatuses() }
    })
}
