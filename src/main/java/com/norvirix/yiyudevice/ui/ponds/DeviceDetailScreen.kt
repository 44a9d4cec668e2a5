/*
 * Shows one device, looked up by id in the view model's state. The screen has a power switch with
 * its status line, the detail card, per-phase currents with a five-minute chart, and, when signed
 * in, links to the schedule and the alarm log. Alias editing and deletion open dialogs kept as
 * local state after the Scaffold. Their actions run in the screen's coroutine scope, and the view
 * model reports whether each one worked as a Boolean. If the device is no longer deployed, an
 * empty state replaces the content. Small row, phase-value and chart helpers follow.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.CurrentCurve
import com.norvirix.yiyudevice.data.CurrentSample
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.EmptyState
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.common.fieldDialogModifier
import com.norvirix.yiyudevice.ui.common.fieldDialogProperties
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/** One device: its switch, details, currents, schedule and alarm-log entries, alias and removal. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    viewModel: AppViewModel,
    pondId: String,
    deviceId: String,
    onBack: () -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenAlarmLog: () -> Unit,
) {
    // The State is kept as well as its value: the detail and schedule sections receive it to read
    // the current state themselves.
    val uiState = viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Alias draft and editor flag stay MutableState objects, so the same objects reach
    // DeviceDetailCardContent and the alias dialog below.
    val aliasDraft = remember { mutableStateOf("") }
    val showAliasEditor = remember { mutableStateOf(false) }
    var aliasError by remember { mutableStateOf<String?>(null) }
    var showDelete by remember { mutableStateOf(false) }
    val state = uiState.value
    val signedIn = state.user != null
    // The schedule badge reads the one schedule in state: load this device's (signed-in only).
    LaunchedEffect(deviceId, signedIn) { if (signedIn) viewModel.loadSchedule(deviceId) }
    // Both lookups use the device id; pondId only selects the pond handed to the detail card.
    val deployment = state.deployments.firstOrNull { it.deviceId == deviceId }
    // A device with no status entry yet gets null, which the switch card shows as 暂无状态.
    val status = state.statuses[deviceId]

    // The title falls back to 设备详情 while no deployment matches.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(deployment?.displayName ?: "设备详情") },
                navigationIcon = { BackIconButton(onBack = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        // A deleted device leaves the list before this screen is popped.
        if (deployment == null) {
            EmptyState("设备不存在", "该设备可能已被删除。", modifier = Modifier.fillMaxSize().padding(padding))
            // This returns from the content lambda only; the dialogs below still compose, so the
            // delete dialog checks deployment again.
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionCard {
                // While the id is in controllingDeviceIds, the status line waits, a spinner shows
                // and the switch is disabled.
                val busy = deviceId in state.controllingDeviceIds
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("设备开关", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        // Busy is checked first, then a missing status; otherwise the parts are
                        // joined with " · ", with the alarm text added only when there is an
                        // alarm. For example, online and switched on with no alarm gives 在线 · 已接通.
                        Text(
                            when {
                                busy -> "等待设备确认…"
                                status == null -> "暂无状态"
                                else -> listOfNotNull(
                                    if (status.isOnline) "在线" else "离线",
                                    if (status.isOn) "已接通" else "已断开",
                                    status.alarmText.takeIf { status.hasAlarm },
                                ).joinToString(" · ")
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = if (status?.hasAlarm == true) AppColors.Warning else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                    }
                    // checked follows the reported status, not the tap; the new value is ignored
                    // and toggle is called, so the switch moves only once a status saying so
                    // arrives.
                    Switch(
                        checked = status?.isOn == true,
                        onCheckedChange = { scope.launch { viewModel.toggle(deployment) } },
                        enabled = !busy,
                    )
                }
            }
            SectionCard {
                // SectionContent is called as a member of DeviceDetailCardContent; the card
                // receives the alias draft and editor flag that the dialog below reads.
                with(DeviceDetailCardContent(state.ponds.firstOrNull { it.id == pondId }, pondId, deployment, status, aliasDraft, showAliasEditor, uiState)) {
                    SectionContent()
                }
            }
            SectionCard {
                ThreePhaseSection(status)
                Spacer(Modifier.height(16.dp))
                // A device with no history gets an empty list, which the chart shows as still
                // collecting.
                CurrentHistoryChart(state.currentHistory[deviceId].orEmpty())
            }
            // These cards appear only when signed in, the same condition the schedule load uses.
            if (signedIn) {
                SectionCard(contentPadding = PaddingValues(0.dp)) { DeviceScheduleSection(onOpenSchedule, uiState) }
                // Zero card padding lets the clickable row reach the card edges; the row adds its
                // own 18dp padding inside the click area.
                SectionCard(contentPadding = PaddingValues(0.dp)) {
                    Row(Modifier.fillMaxWidth().clickable(onClick = onOpenAlarmLog).padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("告警日志", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(4.dp))
                            Text("查看该设备的告警记录", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Only opens the confirmation dialog; nothing is removed from here.
            OutlinedButton(
                onClick = { showDelete = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("删除设备") }
        }
    }

    // Dismissing and cancelling both close the editor and clear the error; the draft is kept as it
    // is.
    if (showAliasEditor.value) {
        AlertDialog(
            onDismissRequest = { showAliasEditor.value = false; aliasError = null },
            title = { Text("设备别名") },
            text = {
                Column {
                    OutlinedTextField(
                        aliasDraft.value, { aliasDraft.value = it },
                        label = { Text("别名（留空则清除）") }, singleLine = true,
                    )
                    aliasError?.let { Spacer(Modifier.height(8.dp)); ErrorText(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog closes only when setDeviceAlias returns true.
                        if (viewModel.setDeviceAlias(deviceId, aliasDraft.value)) {
                            showAliasEditor.value = false
                            aliasError = null
                        } else {
                            // Reads the view model's current state, not the composition snapshot,
                            // so a message set by the failed call is shown; without one, the fixed
                            // text appears.
                            aliasError = viewModel.state.value.errorMessage ?: "保存设备别名失败"
                        }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showAliasEditor.value = false; aliasError = null }) { Text("取消") } },
            modifier = fieldDialogModifier,
            properties = fieldDialogProperties,
        )
    }
    // deployment is checked again because the content's early return does not cover this dialog.
    if (showDelete && deployment != null) {
        // Confirm closes the dialog first, then goes back only if deleteDevice returns true; on
        // false the screen stays.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text("删除设备") },
            text = { Text("确定移除设备 ${deployment.deviceId} 吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    scope.launch { if (viewModel.deleteDevice(deployment)) onBack() }
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("取消") } },
        )
    }
}

/** One row of a detail card: the label on the left, the value on the right. */
@Composable
internal fun InfoRow(label: String, value: String) {
    // The value takes the remaining width and aligns to the end, so values in stacked rows line up
    // on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        Text(value, Modifier.weight(1f), textAlign = TextAlign.End, fontWeight = FontWeight.Medium)
    }
}

/** One phase's current in amperes; "--" when the device has not reported it. */
@Composable
internal fun PhaseValue(label: String, value: Double?, modifier: Modifier) {
    // The caller's modifier comes first, so a weight or width it passes sizes the whole tile,
    // background included.
    Column(
        modifier
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        // One decimal place: 12.34 gives 12.3 A; the decimal mark follows the default locale.
        Text(
            value?.let { "%.1f A".format(it) } ?: "--",
            color = AppColors.DarkGreen,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The order is A, B, C; both the legend and the lines index into this list, so their colours
 * match.
 */
private val PhaseColors = listOf(AppColors.Accent, AppColors.Warning, AppColors.Danger)

/** The three phases over the last five minutes that the view model keeps, as plain lines. */
@Composable
private fun CurrentHistoryChart(samples: List<CurrentSample>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("近 5 分钟电流", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        listOf("A相", "B相", "C相").forEachIndexed { i, name ->
            Text(name, Modifier.padding(start = 8.dp), color = PhaseColors[i], style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
        }
    }
    Spacer(Modifier.height(8.dp))
    // A line needs two points, so fewer samples show a waiting note instead of the chart.
    if (samples.size < 2) {
        Text("采集中，稍后显示曲线", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // The last sample is taken as the newest; each x is measured back from its time.
    val end = samples.last().t
    // One scale serves all three phases: the highest value of any phase in any sample, at least
    // 1.0. A 0.4 A peak still draws against 1.0, and all-zero data does not divide by zero.
    val top = samples.maxOf { maxOf(it.a, it.b, it.c) }.coerceAtLeast(1.0)
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        listOf<(CurrentSample) -> Double>({ it.a }, { it.b }, { it.c }).forEachIndexed { i, phase ->
            val path = Path()
            samples.forEachIndexed { j, s ->
                val x = size.width * (1f - (end - s.t).toFloat() / CurrentCurve.WINDOW_MS)
                // Larger currents draw higher: a value equal to top sits at the top edge and zero
                // sits at the bottom.
                val y = size.height * (1f - (phase(s) / top).toFloat())
                // The first sample starts the path and each later one adds a straight segment.
                if (j == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // The stroke width is converted from 2dp, so lines keep the same thickness across
            // screen densities.
            drawPath(path, PhaseColors[i], style = Stroke(2.dp.toPx()))
        }
    }
}
