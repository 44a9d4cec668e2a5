/*
 * Draws the body of the daily summary card in three parts. First comes a header row with a title
 * and a pill showing today's total. Next is a row of four equal-width SummaryItem tiles for the
 * operation, alert, device and account counts. Last is a caption in a muted color. Every number is
 * read from state.value.activitySummary during composition, so a change to that State recomposes
 * the section.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.StatusPill

internal class StatusSectionContent(
    private val state: State<AppViewModel.UiState>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("今日概览", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The weighted Spacer takes all free width in the Row, which pushes the pill to the
            // right edge.
            Spacer(Modifier.weight(1f))
            StatusPill("共 ${state.value.activitySummary.today}")
        }
        Spacer(Modifier.height(12.dp))
        // Each tile gets weight 1f, so the four tiles split the width left after three 8dp gaps.
        // For example, a 324dp row leaves 300dp, which gives each tile 75dp.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SummaryItem("操作", state.value.activitySummary.operation, Icons.Filled.TouchApp, Modifier.weight(1f))
            SummaryItem("告警", state.value.activitySummary.alert, Icons.Filled.ErrorOutline, Modifier.weight(1f))
            SummaryItem("设备", state.value.activitySummary.device, Icons.Filled.Memory, Modifier.weight(1f))
            SummaryItem("账户", state.value.activitySummary.account, Icons.Filled.Person, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "统计范围为今天；下方列表按分类显示全部记录。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }

}
