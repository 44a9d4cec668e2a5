/*
 * Builds the top bar content for a pond detail screen. It has a back button, the pond name and
 * address, a count of deployments against cells, a rename button and an overflow menu. The
 * function returns a composable lambda instead of composing directly, so the caller decides where
 * to place it. All dialog and menu visibility lives in MutableState holders owned by the caller.
 * This bar only sets those flags, and it passes the menu-related ones on to PondDetailMenuContent.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.R
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.StatusPill
import com.norvirix.yiyudevice.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda captures pond, deployments and addressText as they were when it was built,
 * so the caller has to rebuild it to show changed values.
 */
internal fun pondDetailTopBar(
    pond: Pond,
    viewModel: AppViewModel,
    uiState: State<AppViewModel.UiState>,
    onBack: () -> Unit,
    showRowMenu: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
    renameText: MutableState<String>,
    scope: CoroutineScope,
    showMovePond: MutableState<Boolean>,
    showDeletePond: MutableState<Boolean>,
    deployments: List<DeviceDeployment>,
    addressText: String,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leaving the screen is left entirely to the caller's onBack.
        IconButton(onClick = onBack) {
            Icon(
                painterResource(R.drawable.ic_arrow_back_24),
                contentDescription = "返回"
            )
        }

        // weight(1f) gives the name and address column whatever width the pill and buttons leave,
        // pushing them to the end of the row. Together with maxLines = 1 and Ellipsis, a long name
        // is cut off rather than wrapped.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                pond.name,
                color = AppColors.DarkGreen,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                addressText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Spacer(Modifier.width(8.dp))
        // Shows the number of deployments over the pond's cell count; for example, 3 deployments
        // in a pond with 8 cells reads "3/8".
        StatusPill("${deployments.size}/${pond.cellCount}")
        // renameText is set before showRename, so the rename dialog opens filled with the current
        // name and any earlier unsaved text is replaced.
        IconButton(
            onClick = {
                renameText.value = pond.name
                showRename.value = true
            }
        ) {
            Icon(
                painterResource(R.drawable.ic_edit_24),
                contentDescription = "重命名"
            )
        }
        // Wrapping the button and menu in one Box anchors the DropdownMenu to the more-options
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { showRowMenu.value = true }) {
                Icon(
                    painterResource(R.drawable.ic_more_vert_24),
                    contentDescription = "更多选项"
                )
            }
            // The menu is open exactly while showRowMenu is true: the button above sets it, and
            // dismissing the menu clears it.
            DropdownMenu(expanded = showRowMenu.value, onDismissRequest = { showRowMenu.value = false }) {
                PondDetailMenuContent(
                    pond = pond,
                    scope = scope,
                    viewModel = viewModel,
                    showRowMenu = showRowMenu,
                    uiState = uiState,
                    showMovePond = showMovePond,
                    showDeletePond = showDeletePond,
                )
            }
        }
    }
}
