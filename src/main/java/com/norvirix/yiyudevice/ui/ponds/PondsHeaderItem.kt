/*
 * Builds the header block at the top of the ponds list. It has a title row, a farm switcher with a
 * dropdown, online and alarm count pills beside a refresh button, and a toggle between the
 * per-pond and all-devices views. In the all-devices view it also shows a search field and filter
 * tabs. The class keeps no state of its own: everything it shows or changes lives in the
 * MutableState holders and the view model passed in. Clicks write to those holders, and whatever
 * reads them recomposes. The counts come from joining visibleDeployments with the statuses in
 * uiState by deviceId.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.StatusPill
import com.norvirix.yiyudevice.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared state holders, the view model, a coroutine scope and the deployments the caller
 * currently shows, so that the header and the list below it read and write the same state.
 */
internal class PondsHeaderItem(
    private val showFarmMenu: MutableState<Boolean>,
    private val switcherMaxTextWidth: Dp,
    private val uiState: State<AppViewModel.UiState>,
    private val viewModel: AppViewModel,
    private val showFarmManage: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val deviceQuery: MutableState<String>,
    private val deviceFilter: MutableState<DeviceListFilter>,
    private val showAllDevices: MutableState<Boolean>,
    private val visibleDeployments: List<DeviceDeployment>,
) {
    /**
     * As an invoke operator, an instance can be called like a function with the item scope of the
     * lazy list it sits in.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "智能开关盒子",
                        color = AppColors.DarkGreen,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Icon(Icons.Filled.Waves, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(36.dp))
            }
                // 养殖场切换器：点击展开养殖场菜单，名称过长时末尾省略。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Finds the selected farm by id. If the list is empty or no farm matches
                    // selectedFarmId, currentFarm is null and the fixed fallback label is shown
                    // instead.
                    val currentFarm = uiState.value.farms.firstOrNull { it.id == uiState.value.selectedFarmId }
                    val farmSwitcherText = currentFarm?.displayName ?: "默认养殖场"
                    // The whole row is the click target, with a minimum height of 48dp for touch.
                    // Setting showFarmMenu to true is what opens the DropdownMenu below, because
                    // that menu reads the same holder.
                    Row(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable(
                                onClickLabel = "切换养殖场",
                            ) { showFarmMenu.value = true }
                            .padding(end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The max width keeps a long farm name to one ellipsized line, so the
                        // arrow icon after it stays visible.
                        Text(
                            farmSwitcherText,
                            modifier = Modifier.widthIn(max = switcherMaxTextWidth),
                            color = AppColors.DarkGreen.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(2.dp))
                        Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.78f), modifier = Modifier.size(20.dp))
                    }
                    // The menu anchors to the enclosing Box. Its visibility is driven only by
                    // showFarmMenu, and dismissing it resets the holder to false.
                    DropdownMenu(
                        expanded = showFarmMenu.value,
                        onDismissRequest = { showFarmMenu.value = false },
                        modifier = Modifier.width(300.dp),
                    ) {
                        // Receives the same menu and manage holders, so code inside the menu can
                        // close it or open farm management.
                        FarmMenuContent(
                            viewModel = viewModel,
                            uiState = uiState,
                            showFarmMenu = showFarmMenu,
                            showFarmManage = showFarmManage,
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A deployment counts as online only if a status entry exists for its deviceId
                    // and isOnline is true; a missing status counts as offline. With three visible
                    // deployments, statuses for two of them, and one of those online, the count is
                    // 1.
                    val onlineCount = visibleDeployments.count { uiState.value.statuses[it.deviceId]?.isOnline == true }
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(CircleShape)
                            .clickable(onClickLabel = "查看全部在线设备") {
                                // Clearing the query before switching views means the list shows
                                // every online device, not only the ones matching an earlier
                                // search.
                                deviceQuery.value = ""
                                deviceFilter.value = DeviceListFilter.ONLINE
                                showAllDevices.value = true
                            },
                        contentAlignment = Alignment.Center,
                    ) { StatusPill("在线 $onlineCount") }
                    Spacer(Modifier.width(10.dp))
                    // Counted the same way as online: a missing status or a false hasAlarm does
                    // not count.
                    val alarmCount = visibleDeployments.count { uiState.value.statuses[it.deviceId]?.hasAlarm == true }
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(CircleShape)
                            .clickable(onClickLabel = "查看全部告警设备") {
                                // Same reset as the online pill: the query is cleared and the view
                                // jumps to all devices, this time with the alarm filter.
                                deviceQuery.value = ""
                                deviceFilter.value = DeviceListFilter.ALARM
                                showAllDevices.value = true
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The alert flag is true exactly when alarmCount is above zero; here it is
                        // found by a second scan with any.
                        StatusPill("告警 $alarmCount", alert = visibleDeployments.any { uiState.value.statuses[it.deviceId]?.hasAlarm == true })
                    }
                    Spacer(Modifier.weight(1f))
                    // The refresh runs in the supplied scope, so the suspend call does not block
                    // the click handler. It passes manual = true.
                    OutlinedButton(
                        onClick = { scope.launch { viewModel.refreshDevices(manual = true) } }
                    ) { PondsScreenButtonLabel("刷新") }
                }
            Spacer(Modifier.height(12.dp))
            // 两段切换：按鱼塘查看 / 查看全部设备；切到全部设备时才显示搜索框和筛选。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                (listOf(false to "按鱼塘", true to "全部设备")).forEach { (v, label) ->
                    if (showAllDevices.value == v) {
                        Button(onClick = { showAllDevices.value = v }, modifier = Modifier.weight(1f)) {
                            PondsScreenButtonLabel(label)
                        }
                    } else {
                        OutlinedButton(onClick = { showAllDevices.value = v }, modifier = Modifier.weight(1f)) {
                            PondsScreenOutlinedButtonLabel(label)
                        }
                    }
                }
            }
            // The search field and the filter tabs are composed only in the all-devices view. The
            // query and filter survive hiding, because their holders live outside this class.
            if (showAllDevices.value) {
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = deviceQuery.value,
                    onValueChange = { deviceQuery.value = it },
                    label = DeviceQueryFieldLabel,
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth(),
                )
                // 选中态：Surface 背景 + 描边，底边用 Surface 色覆盖，使底部分隔线在选中按钮处断开。
                val filterBorderColor = MaterialTheme.colorScheme.outlineVariant
                // Used twice: as the selected tab's container color, and as the color of the line
                // that paints over that tab's bottom edge.
                val filterSelectedColor = MaterialTheme.colorScheme.surface
                val filterSelectedShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .drawBehind {
                            // 底部分隔线
                            val y = size.height - 0.5.dp.toPx()
                            // The line is centred 0.5dp above the bottom with a 1dp stroke, so it
                            // covers the row's last 1dp exactly and is not clipped.
                            drawLine(filterBorderColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                        },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One tab per enum entry, in declaration order. Selection is a plain equality
                    // check against deviceFilter.
                    DeviceListFilter.entries.forEach { filter ->
                        val selected = deviceFilter.value == filter
                        // A selected tab is shifted down 1dp, so its bordered bottom edge lands on
                        // the row's separator line. The cover line drawn afterward then hides
                        // both.
                        TextButton(
                            onClick = { deviceFilter.value = filter },
                            shape = filterSelectedShape,
                            modifier = if (selected) Modifier
                                .offset(y = 1.dp)
                                .border(1.dp, filterBorderColor, filterSelectedShape)
                                .drawWithContent {
                                    // The content is drawn first so the cover line paints on top
                                    // of the border. The cover is 2dp wide and inset 1dp at each
                                    // end, so the side borders stay intact while the bottom opens
                                    // into the surface.
                                    drawContent()
                                    val y = size.height - 0.5.dp.toPx()
                                    drawLine(
                                        color = filterSelectedColor,
                                        start = Offset(1.dp.toPx(), y),
                                        end = Offset(size.width - 1.dp.toPx(), y),
                                        strokeWidth = 2.dp.toPx(),
                                    )
                                }
                            else Modifier,
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if (selected)
                                    filterSelectedColor
                                else
                                    Color.Transparent,
                            ),
                        ) {
                            // Receives the selected flag, so the label can style itself to match
                            // the tab's state.
                            FilterButtonLabel(filter, selected)
                        }
                    }
                }
            }
        }
    }
}
