/*
 * Shows StatusExpiryNotice as a lazy list item and wires its callback to launch
 * viewModel.refreshStatuses on the given scope.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.PondsScreenStatusNoticeItem(scope: CoroutineScope, viewModel: AppViewModel) {
    StatusExpiryNotice({ scope.launch { viewModel.refreshStatuses() } })
}
