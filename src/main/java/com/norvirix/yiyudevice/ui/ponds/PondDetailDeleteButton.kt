/*
 * Renders a red "Delete" button for a pond that can be pressed only when used is zero. Tapping it
 * sets showDeletePond to false and then runs DeletePondAction, with onBack passed in, on the
 * caller's scope.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PondDetailDeleteButton(
    used: Int,
    scope: CoroutineScope,
    viewModel: AppViewModel,
    pond: Pond,
    onBack: () -> Unit,
    showDeletePond: MutableState<Boolean>,
) {
    // Any nonzero used, negative values included, leaves the button disabled.
    TextButton(
        enabled = used == 0,
        onClick = {
            showDeletePond.value = false
            scope.launch {
                DeletePondAction(viewModel, pond, onBack).delete()
            }
        },
        content = { Text("Delete", color = MaterialTheme.colorScheme.error) },
    )
}
