/*
 * Draws the ponds tab from the view model's state and owns every dialog that the tab can open.
 * PondsScreen collects the state and filters the visible deployments through visibleDevices. It
 * then hands the device list, the ponds and the MutableState holders to PondsScreenBoxContent. The
 * dialogs below read and clear those same holders: setting one (renamingPond, showFarmManage,
 * showFarmEditor, deletingFarm, sharingFarm) opens its dialog, and clearing it closes the dialog.
 * The rename and farm-editor confirm buttons close their dialog first and then launch the server
 * call in the screen's coroutine scope.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.FarmShare
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.fieldDialogModifier
import com.norvirix.yiyudevice.ui.common.fieldDialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The ponds tab: farm switcher, counters, ponds or all devices, and the pond and farm dialogs. */
@Composable
fun PondsScreen(model: AppViewModel, onPondClick: (Pond) -> Unit, onDeviceClick: (DeviceDeployment) -> Unit) {
    // Recomposes the screen on each new state from the view model; the State itself is also passed
    // down so PondsScreenBoxContent can read it.
    val uiState = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val showFarmMenu = remember { mutableStateOf(false) }
    val showFarmManage = remember { mutableStateOf(false) }
    // Only the device search, the filter tab and the all-devices switch use rememberSaveable, so
    // only they survive recreation; every other holder here starts over with its dialog closed.
    val deviceQuery = rememberSaveable { mutableStateOf("") }
    val deviceFilter = rememberSaveable { mutableStateOf(DeviceListFilter.ALL) }
    val showAllDevices = rememberSaveable { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    // A non-null pond opens the rename dialog for that pond; renameText holds the draft name.
    val renamingPond = remember { mutableStateOf<Pond?>(null) }
    // Null while the farm editor creates a new farm, as its title shows; otherwise the farm being
    // renamed.
    val editingFarm = remember { mutableStateOf<Farm?>(null) }
    val farmName = remember { mutableStateOf("") }
    val showFarmEditor = remember { mutableStateOf(false) }
    val deletingFarm = remember { mutableStateOf<Farm?>(null) }
    val sharingFarm = remember { mutableStateOf<Farm?>(null) }
    val sharePhone = remember { mutableStateOf("") }
    // The share dialog's state lives here rather than in ShareFarmDialog, so the manager's share
    // button can reset it before the dialog opens.
    val shareRows = remember { mutableStateOf<List<FarmShare>>(emptyList()) }
    val shareMessage = remember { mutableStateOf("") }
    val shareBusy = remember { mutableStateOf(false) }

    val state = uiState.value
    val visibleDeployments = state.visibleDeployments
    // Id lookup used both by the device filter and by the box content to find each device's pond;
    // if two ponds share an id, the last one wins.
    val pondById = state.ponds.associateBy { it.id }
    // Recomputed on every recomposition from the current query and filter, so typing or switching
    // tabs refilters at once.
    val devices = visibleDevices(visibleDeployments, state.statuses, deviceFilter.value, deviceQuery.value, pondById)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // PondsScreenBoxContent returns a lambda over BoxWithConstraintsScope, which is applied to
        // this box's scope so it can read the available size.
        PondsScreenBoxContent(
            uiState, scope, model, visibleDeployments, devices, pondById, onDeviceClick, state.visiblePonds, onPondClick,
            showFarmMenu, showFarmManage, deviceQuery, deviceFilter, showAllDevices, renameText, renamingPond,
        )(this)
    }

    // Confirm reads the draft name, closes the dialog and then renames. The pond comes from the
    // let, so clearing renamingPond first does not lose it.
    renamingPond.value?.let { pond ->
        AlertDialog(
            onDismissRequest = { renamingPond.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val name = renameText.value
                    renamingPond.value = null
                    scope.launch { renamePond(model, pond, name) }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { renamingPond.value = null }) { Text("取消") } },
            title = { Text("重命名鱼塘") },
            modifier = fieldDialogModifier,
            properties = fieldDialogProperties,
            text = { NameField(renameText, "鱼塘名称") },
        )
    }

    // The farm manager closes itself whenever it opens another dialog, so the two are never shown
    // together.
    if (showFarmManage.value) {
        AlertDialog(
            onDismissRequest = { showFarmManage.value = false },
            confirmButton = { TextButton(onClick = { showFarmManage.value = false }) { Text("完成") } },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("养殖场管理", Modifier.weight(1f))
                    // NewFarmButton receives the editor and manager holders so it can switch from
                    // this dialog to the editor. It returns a composable, which is invoked here.
                    NewFarmButton(editingFarm, farmName, showFarmEditor, showFarmManage)()
                }
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    state.farms.forEach { farm ->
                        Text(farm.displayName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                        // A farm shared with this user is only used here; its owner manages it.
                        if (farm.isOwner != false) Row {
                            // Preloads the editor with the farm's raw name, not its displayName.
                            TextButton(onClick = {
                                editingFarm.value = farm
                                farmName.value = farm.name
                                showFarmEditor.value = true
                                showFarmManage.value = false
                            }) { Text("重命名") }
                            // Clears the previous farm's phone, rows and message before setting
                            // sharingFarm, so the dialog does not show another farm's shares while
                            // the new list loads.
                            TextButton(onClick = {
                                sharePhone.value = ""
                                shareRows.value = emptyList()
                                shareMessage.value = ""
                                sharingFarm.value = farm
                                showFarmManage.value = false
                            }) { Text("分享") }
                            // Only marks the farm; deletion waits for the confirmation dialog's
                            // button.
                            TextButton(onClick = {
                                deletingFarm.value = farm
                                showFarmManage.value = false
                            }) { Text("删除", color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            },
        )
    }

    // Confirm captures the farm and the name before closing. saveFarm then receives that farm
    // (null for a new one) and the typed name.
    if (showFarmEditor.value) {
        AlertDialog(
            onDismissRequest = { showFarmEditor.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val farm = editingFarm.value
                    val name = farmName.value
                    showFarmEditor.value = false
                    scope.launch { saveFarm(model, farm, name) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showFarmEditor.value = false }) { Text("取消") } },
            title = { Text(if (editingFarm.value == null) "新建养殖场" else "重命名养殖场") },
            modifier = fieldDialogModifier,
            properties = fieldDialogProperties,
            text = { NameField(farmName, "养殖场名称") },
        )
    }

    // DeleteFarmButton is given deletingFarm so that it can close this dialog itself.
    deletingFarm.value?.let { farm ->
        AlertDialog(
            onDismissRequest = { deletingFarm.value = null },
            confirmButton = { DeleteFarmButton(scope, model, farm, deletingFarm) },
            dismissButton = { TextButton(onClick = { deletingFarm.value = null }) { Text("取消") } },
            title = { Text("删除养殖场") },
            text = { Text("确定删除「${farm.name}」吗？") },
        )
    }

    // Shown while sharingFarm is set; dismissing and the close button clear it.
    sharingFarm.value?.let { farm ->
        ShareFarmDialog(farm, scope, sharingFarm, sharePhone, shareRows, shareMessage, shareBusy)
    }
}

@Composable
private fun NameField(text: MutableState<String>, label: String) {
    // Two-way binding: each keystroke writes into the caller's holder, which the confirm buttons
    // read later.
    OutlinedTextField(value = text.value, onValueChange = { text.value = it }, label = { Text(label) }, singleLine = true)
}

/** The farm's shares by contact, each revocable, and a phone field to share with one more user. */
@Composable
private fun ShareFarmDialog(
    farm: Farm,
    scope: CoroutineScope,
    sharingFarm: MutableState<Farm?>,
    sharePhone: MutableState<String>,
    shareRows: MutableState<List<FarmShare>>,
    shareMessage: MutableState<String>,
    shareBusy: MutableState<Boolean>,
) {
    // Keyed on the farm id, so the list loads once per opened farm. A failed load leaves the rows
    // as they were and shows the error text, or 加载失败 if the error has no message.
    LaunchedEffect(farm.id) {
        try {
            // A null rows field in the response counts as no shares.
            shareRows.value = YiYuApi.farmShares(farm.id).rows ?: emptyList()
        } catch (err: Exception) {
            shareMessage.value = err.message ?: "加载失败"
        }
    }
    // Dismissing only clears sharingFarm; the rows, phone and message stay until the manager's
    // share button resets them.
    AlertDialog(
        onDismissRequest = { sharingFarm.value = null },
        confirmButton = {
            TextButton(enabled = !shareBusy.value, onClick = {
                shareBusy.value = true
                scope.launch { shareFarm(farm, sharePhone, shareRows, shareMessage, shareBusy) }
            }) { Text("分享") }
        },
        dismissButton = { TextButton(onClick = { sharingFarm.value = null }) { Text("关闭") } },
        title = { Text("分享「${farm.name}」") },
        modifier = fieldDialogModifier,
        properties = fieldDialogProperties,
        text = {
            Column {
                val muted = MaterialTheme.colorScheme.onSurfaceVariant
                // The empty-state line also shows while the first load is pending or after it has
                // failed.
                if (shareRows.value.isEmpty()) Text("尚未分享给其他用户", color = muted)
                shareRows.value.forEach { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.contactDisplay, Modifier.weight(1f))
                        TextButton(enabled = !shareBusy.value, onClick = {
                            shareBusy.value = true
                            scope.launch { revokeShare(farm, row, shareRows, shareMessage, shareBusy) }
                        }) { Text("取消分享") }
                    }
                }
                // The phone keyboard type only changes the keypad; the text is not checked here.
                OutlinedTextField(
                    value = sharePhone.value,
                    onValueChange = { sharePhone.value = it },
                    label = { Text("对方手机号") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                if (shareMessage.value.isNotEmpty()) Text(shareMessage.value, color = muted, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
