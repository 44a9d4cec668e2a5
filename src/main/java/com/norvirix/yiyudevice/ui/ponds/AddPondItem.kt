/*
 * Renders the add-pond button as a lazy list item. It reads the shared UI state on every
 * composition and launches the view model's add call in the given coroutine scope. When the guest
 * limit is reached, the button disables itself and swaps its label.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.PondGrid
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddPondItem(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
    private val state: State<AppViewModel.UiState>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Without a signed-in user, adding stops at 12 ponds.
        val isAtGuestLimit = state.value.user == null && state.value.ponds.size >= PondGrid.MAX_PONDS
        OutlinedButton(
            onClick = remember(scope, viewModel) { { scope.launch { viewModel.addPond() } } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isAtGuestLimit,
        ) {
            Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // The label follows the same flag that disables the button.
            Text(if (isAtGuestLimit) "已达上限（12 个鱼塘）" else "添加鱼塘")
        }
    }
}
