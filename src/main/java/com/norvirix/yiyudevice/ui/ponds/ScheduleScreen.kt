/*
 * Shows and edits the socket schedule for one device. When the device id changes, the screen asks
 * the view model to load the schedule. It then copies the loaded schedule once into local state,
 * and every switch, checkbox, time or delete change edits only that local copy until a button
 * calls saveSchedule or syncScheduleAction. Tapping a slot's time sets pickerIndex, which opens
 * TimePickerDialog. That dialog holds two NumberWheel lists whose scroll position becomes the
 * selected hour and minute, and confirming writes the combined minute count back into that slot.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvirix.yiyudevice.data.ScheduleAction
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.AppToast
import com.norvirix.yiyudevice.ui.common.ToastKind
import com.norvirix.yiyudevice.ui.common.ToastMessage

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleScreen(
    viewModel: AppViewModel,
    deviceId: String,
    onBack: () -> Unit,
) {
    // The State object itself is kept, not only its value, because ScheduleEventsContent is handed
    // the whole State at the bottom of the screen.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val scope = rememberCoroutineScope()
    // Keyed on deviceId, so opening another device discards local edits and resets seeded, letting
    // the new device's schedule be copied in.
    var enabled by remember(deviceId) { mutableStateOf(false) }
    var slots by remember(deviceId) { mutableStateOf<List<ScheduleAction>>(emptyList()) }
    // Once true, later changes to state.schedule (for example after a save) no longer overwrite
    // what the user is editing.
    var seeded by remember(deviceId) { mutableStateOf(false) }
    var pickerIndex by remember { mutableStateOf<Int?>(null) }
    // Kept as a MutableState rather than only a delegated var so syncScheduleAction can post its
    // own toast through it.
    val toastState = remember { mutableStateOf<ToastMessage?>(null) }
    var toast by toastState

    LaunchedEffect(deviceId) {
        viewModel.loadSchedule(deviceId)
    }
    // Reruns on every new state.schedule, but only the first non-null one is copied; a null
    // actions list becomes an empty slot list.
    LaunchedEffect(state.schedule) {
        val schedule = state.schedule
        if (!seeded && schedule != null) {
            enabled = schedule.isEnabled
            // Each action is copied, so the local list holds its own instances rather than the
            // ones in view model state.
            slots = (schedule.actions ?: emptyList()).map { it.copy() }
            seeded = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("定时插座") },
                navigationIcon = { BackIconButton(onBack = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = {
            AppToast(
                message = toast,
                onDismiss = { toast = null },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            state.errorMessage?.let { ErrorText(it) }

            YiyuCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CompactBadge(if (enabled) "已启用" else "未启用")
                    Spacer(modifier = Modifier.weight(1f))
                    // Only the local flag changes here; the device sees it only after "保存定时" is
                    // pressed.
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text("插座定时", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text("1路插座", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }

            YiyuCard {
                // Each callback captures its row index and replaces slots with a new list instead
                // of mutating it, so Compose sees the change and recomposes.
                slots.forEachIndexed { index, action ->
                    ScheduleSlotRow(
                        action = action,
                        onTimeClick = { pickerIndex = index },
                        onToggle = { turnOn ->
                            slots = slots.mapIndexed { i, item -> if (i == index) item.copy(action = if (turnOn) "on" else "off") else item }
                        },
                        onCheckedChange = { checked ->
                            slots = slots.mapIndexed { i, item -> if (i == index) item.copy(en = checked) else item }
                        },
                        onDelete = { slots = slots.filterIndexed { i, _ -> i != index } },
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                    )
                }
                TextButton(
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                    onClick = { slots = slots + ScheduleAction(en = true, minute = 9 * 60) },
                ) { Text("添加时间") }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Sends a disabled, empty schedule directly without changing the local enabled
                // flag or slots, and shows the toast only if saveSchedule returns true.
                OutlinedButton(
                    onClick = { scope.launch { if (viewModel.saveSchedule(deviceId, false, emptyList())) toast = ToastMessage("已清空定时", ToastKind.Success) } },
                    modifier = Modifier.weight(1f),
                ) { Text("清空") }
                PrimaryButton(
                    text = "保存定时",
                    isLoading = state.isScheduleSaving,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        scope.launch {
                            // Unchecked slots are left out of what is sent: with three slots and
                            // only one checked, a single action is saved.
                            val validSlots = slots.filter { it.en }
                            // Enabling with no checked slots is refused with a warning and no call
                            // is made; saving while disabled is allowed even with no slots.
                            if (enabled && validSlots.isEmpty()) {
                                toast = ToastMessage("请至少添加一组有效的定时间隔", ToastKind.Warning)
                            } else if (viewModel.saveSchedule(deviceId, enabled, validSlots)) {
                                toast = ToastMessage("已保存定时", ToastKind.Success)
                            }
                        }
                    },
                )
            }
            OutlinedButton(
                onClick = { scope.launch { syncScheduleAction(viewModel, deviceId, toastState) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("同步到设备") }

            YiyuCard { ScheduleEventsContent(uiState) }
        }
    }

    // getOrNull closes nothing and shows nothing when the index no longer points at a slot;
    // confirming replaces only that slot's minute and clears pickerIndex so the dialog goes away.
    pickerIndex?.let { index ->
        slots.getOrNull(index)?.let { current ->
            TimePickerDialog(
                minutes = current.minute,
                onDismiss = { pickerIndex = null },
                onConfirm = { newMinutes ->
                    slots = slots.mapIndexed { i, item -> if (i == index) item.copy(minute = newMinutes) else item }
                    pickerIndex = null
                },
            )
        }
    }
}

/**
 * Stateless row: it reads one action and reports every change through its callbacks, leaving the
 * list update to the caller.
 */
@Composable
internal fun ScheduleSlotRow(
    action: ScheduleAction,
    onTimeClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = action.en, onCheckedChange = onCheckedChange)
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                .clickable(onClick = onTimeClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(formatMinute(action.minute), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(modifier = Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (action.action == "on") Color(0xFF28B84A) else Color(0xFFE05C5C))
                .clickable { onToggle(action.action != "on") }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(
                text = if (action.action == "on") "接通" else "断开",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        IconButton(onClick = onDelete) {
            Icon(Icons.Outlined.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun TimePickerDialog(
    minutes: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // 两个滚轮，像手机时钟：左边小时、右边分钟，滑动选值。
    var hour by remember { mutableStateOf(minutes / 60) }
    // Splits the stored minute count, e.g. 545 gives hour 9 and minute 5. Since remember has no
    // key, later changes to minutes don't reset the wheels while the dialog is open.
    var minute by remember { mutableStateOf(minutes % 60) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(hour * 60 + minute) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择时间") },
        text = {
            Row(
                modifier = Modifier.height(WheelViewportHeight),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Values 0..23 make each list index equal to its value, so the wheel's index maps
                // straight to the hour.
                NumberWheel(
                    list = (0..23).toList(),
                    selected = hour,
                    modifier = Modifier.weight(1f),
                    onSelect = { hour = it },
                )
                Text(
                    ":",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                NumberWheel(
                    list = (0..59).toList(),
                    selected = minute,
                    modifier = Modifier.weight(1f),
                    onSelect = { minute = it },
                )
            }
        },
    )
}

@Composable
private fun NumberWheel(
    list: List<Int>,
    selected: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    // 标准滚轮选择器：停留在中间高亮行，停止滑动时选值。
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = list.indexOf(selected).coerceAtLeast(0))
    // The first visible index starts at the selected value's position, or at 0 if the value is not
    // in the list. With WheelHalfRows padding rows above the values, first visible index k puts
    // list[k] in the middle row.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val itemPx = with(density) { WheelItemHeight.toPx() }

    // 精确位置：首个可见项 + 滚动内偏移，换算成连续索引；滑动时无需等停止就能实时刷新。
    val preciseIndex = listState.firstVisibleItemIndex + listState.firstVisibleItemScrollOffset / itemPx
    // Clamped so overscroll or the trailing padding rows can't index outside list.
    val nearest = preciseIndex.roundToInt().coerceIn(0, list.lastIndex)
    val isScrolling = listState.isScrollInProgress
    // 停下时选中最近一格。
    LaunchedEffect(nearest, isScrolling) {
        // The live isScrollInProgress is checked, not the captured key, so no value is reported
        // while the list moves. When scrolling stops the effect restarts and reports the nearest
        // value, and it also reports the initial value on first composition.
        if (!listState.isScrollInProgress) {
            onSelect(list[nearest])
        }
    }

    // The highlight box is one item tall and centred, so it lines up with the middle of the five
    // visible rows.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // 中间高亮选中区（标准滚轮样式）。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelItemHeight)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.30f), RoundedCornerShape(14.dp)),
        )
        // The snap fling behaviour settles the list on an item boundary, so the list stops with a
        // whole value in the highlighted row instead of between two values.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = rememberSnapFlingBehavior(listState),
        ) {
            // 两端各补 WheelHalfRows 个占位行，使首尾数字也能显示在中间高亮格。
            items(WheelHalfRows) { Box(modifier = Modifier.height(WheelItemHeight)) }
            // The live preciseIndex, the scope and the list state are passed to every row, so each
            // one recomposes as the wheel scrolls.
            items(list.size) { index -> NumberWheelItem(index, preciseIndex, scope, listState, list) }
            items(WheelHalfRows) { Box(modifier = Modifier.height(WheelItemHeight)) }
        }
    }
}

/**
 * Turns a minute-of-day count into HH:MM, e.g. 545 becomes "09:05". String.format uses the default
 * locale here.
 */
private fun formatMinute(minute: Int): String {
    val hour = minute / 60
    val minutePart = minute % 60
    return String.format("%02d:%02d", hour, minutePart)
}

// --- 滚轮选择器 ---

private const val WheelVisibleRows = 5
/**
 * The single row height shared by the highlight box, the padding rows and the itemPx conversion;
 * these must agree for preciseIndex to match the centred row.
 */
internal val WheelItemHeight = 52.dp
/**
 * Five rows of 52.dp give a 260.dp tall wheel.
 */
private val WheelViewportHeight = WheelItemHeight * WheelVisibleRows
/**
 * Integer division 5 / 2 gives 2 padding rows at each end, which is exactly enough to scroll the
 * first or last value into the centre of five rows.
 */
private const val WheelHalfRows = WheelVisibleRows / 2
