/*
 * Builds the items of the farm switcher's dropdown from the current UiState: one row per farm,
 * with a check mark on the selected farm, then a management entry for signed-in users. Picking a
 * farm calls viewModel.selectFarm and closes the menu. The management entry clears showFarmMenu
 * and sets showFarmManage in the same click, so the caller that owns both flags swaps the menu for
 * the management view.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.norvirix.yiyudevice.ui.AppViewModel

/** The farm switcher's menu: pick a farm, or (signed in) open farm management. */
@Composable
internal fun FarmMenuContent(
    viewModel: AppViewModel,
    uiState: State<AppViewModel.UiState>,
    showFarmMenu: MutableState<Boolean>,
    showFarmManage: MutableState<Boolean>,
) {
    // Rows follow the order of farms. If selectedFarmId matches no farm, no row gets the check
    // mark. With no farms and no user, the menu is empty.
    uiState.value.farms.forEach { farm ->
        DropdownMenuItem(
            text = { Text(farm.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = {
                viewModel.selectFarm(farm.id)
                showFarmMenu.value = false
            },
            trailingIcon = if (farm.id == uiState.value.selectedFarmId) {
                { Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
            } else null,
        )
    }
    // Creating, renaming, sharing and deleting farms need a signed-in user.
    if (uiState.value.user != null) {
        // The divider only appears together with the management entry, so a signed-out menu ends
        // at the last farm.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("管理养殖场") },
            onClick = {
                showFarmMenu.value = false
                showFarmManage.value = true
            },
            leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null) },
        )
    }
}
