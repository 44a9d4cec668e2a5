/*
 * Shows one pond as a grid of PondGrid.COLUMNS columns holding cellCount cells. An expired-status
 * notice and an alarm card, each spanning a full row, go above the cells when they apply. Drag
 * state and the measured cell bounds live here and are handed to every cell item, so hitTestCell
 * can turn the pointer position into a drop target on each recomposition. The top bar, cell items
 * and dialog buttons are built by helpers that share the same MutableState flags. Setting
 * showRename, showDeletePond or showMovePond shows the matching dialog after the Scaffold.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.PondGrid
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.EmptyState
import com.norvirix.yiyudevice.ui.common.fieldDialogModifier
import com.norvirix.yiyudevice.ui.common.fieldDialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One pond: its cell grid (drag a device to move it), alarm card, and the pond's own actions. */
@Composable
fun PondDetailScreen(
    viewModel: AppViewModel,
    pondId: String,
    onBack: () -> Unit,
    onDeviceClick: (DeviceDeployment) -> Unit,
    onDeploy: (String, Int) -> Unit,
) {
    // Each new state emission recomposes the screen, so the pond, its deployments and statuses are
    // re-read every time.
    val uiState = viewModel.state.collectAsState()
    // This scope is tied to the composition. View-model calls launched from click handlers are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val showRowMenu = remember { mutableStateOf(false) }
    val showRename = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    val showMovePond = remember { mutableStateOf(false) }
    val showDeletePond = remember { mutableStateOf(false) }
    // The cell items fill this map, keyed by cell index, with their measured bounds. Because it is
    // a state map, a new measurement recomposes and the drop target is recomputed.
    val cellBounds = remember { mutableStateMapOf<Int, Rect>() }
    val haptics = LocalHapticFeedback.current
    val isMovingDevice = remember { mutableStateOf(false) }
    // Holds the index of the cell whose device is being dragged, and is null when no drag is in
    // progress.
    val draggingCell = remember { mutableStateOf<Int?>(null) }
    val dragGrabOffset = remember { mutableStateOf(Offset.Zero) }
    // Holds the current pointer position during a drag, and is null otherwise. dragGrabOffset
    // keeps where inside the cell the device was grabbed.
    val dragPosition = remember { mutableStateOf<Offset?>(null) }
    // A deleted pond leaves the list before this screen is popped.
    val pond = uiState.value.ponds.firstOrNull { it.id == pondId }
    // The early return also skips the dialogs, so an open dialog disappears if the pond vanishes.
    if (pond == null) {
        EmptyState(
            "鱼塘不存在", "该鱼塘可能已被删除。",
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        ) { TextButton(onClick = onBack) { Text("返回") } }
        return
    }
    val deployments = uiState.value.deployments(pond)
    // If two deployments share a cellIndex, associateBy keeps the last one. A cell index with no
    // entry is an empty cell.
    val cells = deployments.associateBy { it.cellIndex }
    val alarmDeployments = deployments.filter { uiState.value.statuses[it.deviceId]?.hasAlarm == true }
    // Cell indices run from 0 to cellCount - 1; for example, cellCount 8 gives 0..7.
    val items = (0 until pond.cellCount).toList()
    // This is recomputed whenever dragPosition or cellBounds change, so the highlighted drop
    // target follows the pointer.
    val dropTargetCell = hitTestCell(dragPosition.value, cellBounds, pond.cellCount)

    Scaffold(
        topBar = pondDetailTopBar(
            pond, viewModel, uiState, onBack, showRowMenu, showRename, renameText, scope,
            showMovePond, showDeletePond, deployments, pond.displaySubtitle,
        ),
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(PondGrid.COLUMNS),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are added in order, so the notice comes first, then the alarm card, then the
            // cells.
            if (uiState.value.isStatusSnapshotExpired) {
                item(span = { GridItemSpan(maxLineSpan) }, content = pondStatusNoticeItem(scope, viewModel))
            }
            if (alarmDeployments.isNotEmpty()) {
                // AlarmDeploymentItemContent yields a function of the item scope, and it is
                // invoked here with this scope.
                item(span = { GridItemSpan(maxLineSpan) }) { AlarmDeploymentItemContent(alarmDeployments, onDeviceClick, uiState)(this) }
            }
            // Keying by cell index keeps each cell's identity, and its cellBounds entry, stable
            // across recompositions.
            items(items.size, key = { items[it] }) { index ->
                PondCellItemContent(
                    items, cells, cellBounds, haptics, pond, scope, viewModel, dropTargetCell, isMovingDevice,
                    draggingCell, dragGrabOffset, dragPosition, onDeviceClick, onDeploy, uiState,
                )(this, index)
            }
        }
    }

    // The dialogs sit outside the Scaffold and open as separate windows over it.
    if (showRename.value) {
        AlertDialog(
            onDismissRequest = { showRename.value = false },
            title = { Text("重命名鱼塘") },
            text = {
                OutlinedTextField(renameText.value, { renameText.value = it }, label = { Text("鱼塘名称") }, singleLine = true)
            },
            confirmButton = { PondRenameButton(scope, viewModel, pond, renameText, showRename)() },
            dismissButton = { TextButton(onClick = { showRename.value = false }) { Text("取消") } },
            modifier = fieldDialogModifier,
            properties = fieldDialogProperties,
        )
    }
    // When the pond still holds devices, the text asks for them to be removed first. The delete
    // button receives the device count as well.
    if (showDeletePond.value) {
        AlertDialog(
            onDismissRequest = { showDeletePond.value = false },
            title = { Text("删除鱼塘") },
            text = {
                Text(
                    if (deployments.isEmpty()) "确定删除「${pond.name}」吗？"
                    else "该鱼塘还有 ${deployments.size} 台设备，请先移除后再删除鱼塘"
                )
            },
            confirmButton = { PondDetailDeleteButton(deployments.size, scope, viewModel, pond, onBack, showDeletePond) },
            dismissButton = { TextButton(onClick = { showDeletePond.value = false }) { Text("取消") } },
        )
    }
    if (showMovePond.value) {
        AlertDialog(
            onDismissRequest = { showMovePond.value = false },
            title = { Text("移动到其他养殖场") },
            text = {
                Column {
                    // The current pond's farm is excluded by otherFarms, so each entry is a real
                    // move.
                    otherFarms(uiState.value, pond).forEach { farm ->
                        Text(
                            farm.displayName,
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The dialog closes before the move starts, and the suspend
                                    // call runs in the screen's scope.
                                    showMovePond.value = false
                                    scope.launch { viewModel.movePond(pond, farm) }
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showMovePond.value = false }) { Text("取消") } },
        )
    }
}

/** Ponds without a farm belong to the default farm, as in UiState.visiblePonds. */
private fun otherFarms(state: AppViewModel.UiState, pond: Pond) =
    state.farms.filter { it.id != (pond.farmId ?: "farm-default") }

/** The overflow menu of the pond's top bar: its row count, moving it to another farm, deleting it. */
@Composable
internal fun PondDetailMenuContent(
    pond: Pond,
    scope: CoroutineScope,
    viewModel: AppViewModel,
    showRowMenu: MutableState<Boolean>,
    uiState: State<AppViewModel.UiState>,
    showMovePond: MutableState<Boolean>,
    showDeletePond: MutableState<Boolean>,
) {
    // One item is added per row count from MIN_ROWS to MAX_ROWS inclusive. A larger count is
    // enabled only if canAddRow is true, a smaller one only if canRemoveRow is true, and the
    // current count is always disabled and carries the check mark. Example: rowCount 3 enables 4
    // only when canAddRow and 2 only when canRemoveRow, and 3 stays disabled.
    for (rows in PondGrid.MIN_ROWS..PondGrid.MAX_ROWS) {
        DropdownMenuItem(
            text = { Text("$rows 行（${rows * PondGrid.COLUMNS} 格）") },
            onClick = {
                showRowMenu.value = false
                scope.launch { viewModel.setPondRows(pond, rows) }
            },
            enabled = if (rows > pond.rowCount) pond.canAddRow else rows < pond.rowCount && pond.canRemoveRow,
            trailingIcon = if (rows == pond.rowCount) ({ Icon(Icons.Filled.Check, contentDescription = "当前行数") }) else null,
        )
    }
    HorizontalDivider()
    // This item is disabled when otherFarms is empty, so the move dialog never opens with no
    // choices.
    DropdownMenuItem(
        text = { Text("移动到其他养殖场") },
        onClick = {
            showRowMenu.value = false
            showMovePond.value = true
        },
        enabled = otherFarms(uiState.value, pond).isNotEmpty(),
    )
    // Delete is always enabled; the dialog itself tells the user when the pond still holds
    // devices.
    DropdownMenuItem(
        text = { Text("删除鱼塘", color = MaterialTheme.colorScheme.error) },
        onClick = {
            showRowMenu.value = false
            showDeletePond.value = true
        },
    )
}
