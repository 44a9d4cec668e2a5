package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.launch

internal class LoadMoreItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: AppViewModel,
    private val uiState: State<AppViewModel.UiState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading uiState.value here recomposes the button when loading starts or ends.
        // While it is true the button is disabled, so taps cannot start another load.
        val activityLoadingMore = uiState.value.isActivityLoadingMore
        OutlinedButton(
            onClick = { launchActivityLoad(scope, viewModel) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !activityLoadingMore,
        ) {
            LoadMoreLabel(activityLoadingMore)(this)
        }
    }

    private fun launchActivityLoad(scope: kotlinx.coroutines.CoroutineScope, viewModel: AppViewModel) {
        // Runs in the caller's scope, so cancelling that scope cancels a pending load.
        scope.launch { viewModel.loadMoreActivity() }
    }
}
