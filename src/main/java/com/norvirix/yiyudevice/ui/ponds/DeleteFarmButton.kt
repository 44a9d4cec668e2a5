/*
 * Renders a red "Delete" text button that clears the shared pending-farm state and then launches
 * the view model's deletion of the given farm on the caller's scope.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeleteFarmButton(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    farm: Farm,
    deletingFarm: MutableState<Farm?>,
) {
    // The state is set to null before the launch, so it is cleared even if deleteFarm later fails.
    TextButton(
        onClick = {
            deletingFarm.value = null
            scope.launch { viewModel.deleteFarm(farm) }
        },
        content = { Text("Delete", color = MaterialTheme.colorScheme.error) },
    )
}
