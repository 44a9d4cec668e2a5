/*
 * Renders the body of a device detail card as a vertical stack of labelled rows: alias, pond
 * position, device ID, firmware version, last-seen age and location, separated by dividers. The
 * class only holds the data and two MutableState handles. The alias button writes the draft and
 * raises the editor flag, leaving whoever observes those states to show the editor. Any value
 * missing from a null status falls back to placeholder text.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.data.Formats
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.PondGrid
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.CardDivider
import com.norvirix.yiyudevice.ui.theme.AppColors

/**
 * 设备详情卡片正文：SectionCard 的内容槽（ColumnScope 由调用方的 SectionCard 提供）。
 */
internal class DeviceDetailCardContent(
    val pond: Pond?,
    val pondId: String,
    val deployment: DeviceDeployment,
    val status: DeviceStatus?,
    val aliasDraft: MutableState<String>,
    val showAliasEditor: MutableState<Boolean>,
    val state: State<AppViewModel.UiState>,
) {
    /**
     * As a ColumnScope extension this can only be called inside a column scope such as the
     * caller's SectionCard.
     */
    @Composable
    fun ColumnScope.SectionContent() {
                // 设备别名行：已登录用户可点右侧按钮打开别名编辑，未登录只读。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("设备别名", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                    // A null or blank alias both display the placeholder.
                    Text(deployment.deviceAlias?.takeUnless { it.isBlank() } ?: "未设置")
                    // Reading state.value during composition makes a login or logout recompose
                    // this row, showing or hiding the edit button.
                    if (state.value.user != null) {
                        IconButton(
                            onClick = {
                                aliasDraft.value = deployment.deviceAlias ?: ""
                                showAliasEditor.value = true
                            }
                        ) { Icon(Icons.Default.Settings, contentDescription = "设置别名") }
                    }
                }
                CardDivider(Modifier.padding(vertical = 12.dp))

                // If the pond object is not loaded, the raw pondId is shown instead of a name.
                val pondName = pond?.name ?: pondId
                // cellIndex is zero-based and row-major. For example, with 4 columns, index 6
                // gives row 6/4+1 = 2 and column 6%4+1 = 3.
                InfoRow("鱼塘位置", "$pondName · 第${deployment.cellIndex / PondGrid.COLUMNS + 1}行第${deployment.cellIndex % PondGrid.COLUMNS + 1}列")
                CardDivider(Modifier.padding(vertical = 12.dp))
                InfoRow("设备编号", deployment.deviceId)
                CardDivider(Modifier.padding(vertical = 12.dp))
                InfoRow("固件版本", status?.bootVersion ?: "未知")
                CardDivider(Modifier.padding(vertical = 12.dp))
                // With no status, null is passed on and relativeAge decides the text.
                InfoRow("最后状态", Formats.relativeAge(status?.lastSeenAgeSec))
                CardDivider(Modifier.padding(vertical = 12.dp))
                // 设备位置：主标题显示 locationDisplay，有 locationMeta 时在下方附小字说明。
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("设备位置", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    val locationDisplay = status?.locationDisplay ?: "暂未获取基站位置"
                    Text(
                        text = locationDisplay,
                        color = AppColors.DarkGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The spacer and caption appear only when locationMeta is non-null; an empty
                    // string still adds them.
                    status?.locationMeta?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }

    }

}
