/*
 * Shows the signed-in account's alarm jobs as a scrolling list of cards. If there is no user, it
 * shows a sign-in prompt instead. Data comes from the view model's state: the job list, delivery
 * records grouped by job id, and batch items fetched per job. Alarms load when the user id changes
 * and when the refresh button is tapped. Each card picks a message from its delivery records and
 * tries to parse it into labelled summary lines through AlarmParsedSummary, falling back to raw
 * text. Tapping a card shows its delivery timeline.
 */
package com.norvirix.yiyudevice.ui.alarms

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.AlarmBatchItem
import com.norvirix.yiyudevice.data.AlarmDeliveryRecord
import com.norvirix.yiyudevice.data.AlarmJob
import com.norvirix.yiyudevice.data.Formats
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.CardDivider
import com.norvirix.yiyudevice.ui.common.EmptyState
import com.norvirix.yiyudevice.ui.common.PageHeader
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Screen entry point. It branches on whether a user exists, then on whether a receiving phone is
 * set, and only then on whether there are jobs.
 */
@Composable
fun AlarmsScreen(viewModel: AppViewModel, onGoAccount: () -> Unit) {
    // Every change to the view model state recomposes the whole screen, so the counters and list
    // below always reflect the latest snapshot.
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The effect is keyed on the user id, so it reruns on sign-in and on switching accounts. When
    // the user becomes null it restarts but skips loading. It calls loadAlarms with its default
    // arguments, while the refresh button passes showLoading = true.
    LaunchedEffect(state.user?.id) { if (state.user != null) viewModel.loadAlarms() }
    // Returning early here means nothing after this block composes without a user, so later code
    // can read the alarm state without checking the user again.
    if (state.user == null) {
        EmptyState(
            title = "登录后查看告警",
            body = "告警记录按当前账户设置的接收手机号筛选。",
            icon = Icons.Filled.Notifications,
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        ) { Button(onClick = onGoAccount) { Text("我") } }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            PageHeader(
                title = "告警记录",
                subtitle = "设备异常通知与发送追踪",
                action = {
                    IconButton(
                        onClick = { scope.launch { viewModel.loadAlarms(showLoading = true) } },
                        enabled = !state.alarmLoading
                    ) {
                        // The button is disabled while alarmLoading is true and a spinner replaces
                        // its icon, so this button cannot start a second load while one is
                        // running.
                        if (state.alarmLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else Icon(Icons.Filled.Refresh, "刷新告警记录")
                    }
                }
            )
        }
        item {
            SectionCard(contentPadding = PaddingValues(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The counts are recomputed from alarmJobs on every recomposition by comparing
                    // literal status strings. For example, statuses failed, pending, processing
                    // and sent give 4 recent, 1 failed and 2 in progress. A sent job counts only
                    // toward the total.
                    AlarmCount("最近告警", state.alarmJobs.size, AppColors.Accent, Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    AlarmCount("发送失败", state.alarmJobs.count { it.status == "failed" }, AppColors.Danger, Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    AlarmCount("处理中", state.alarmJobs.count { it.status == "pending" || it.status == "processing" }, AppColors.Warning, Modifier.weight(1f))
                }
            }
        }
        // The phone check comes before the job check, so a missing phone hides the job list even
        // when alarmJobs is not empty.
        if (state.alarmPhone.isEmpty()) {
            item {
                SectionCard(contentPadding = PaddingValues(16.dp)) {
                    Text("未设置接收手机号", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "设置本账户的条码告警接收手机号后，系统会按该手机号筛选告警。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else if (state.alarmJobs.isEmpty()) {
            item {
                EmptyState(
                    title = "暂无告警记录",
                    body = "当前账户还没有设备告警记录。",
                    icon = Icons.Filled.Notifications,
                    modifier = Modifier.fillMaxWidth().padding(top = 36.dp)
                )
            }
        } else {
            // Keying items by job id keeps each row's remembered state with its job when the list
            // reorders. Compose's lazy lists reject duplicate keys, so ids must be unique. A job
            // with no delivery records gets an empty list.
            items(state.alarmJobs, key = { it.id }) { job ->
                AlarmJobRow(
                    job = job,
                    events = state.alarmEvents[job.id].orEmpty(),
                    batchItems = state.batchItems(job)
                )
            }
        }
    }
}

/**
 * A single counter tile: a large number over a small label, on a background tinted with the same
 * color at 8% alpha.
 */
@Composable
private fun AlarmCount(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.08f)).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("$value", color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One alarm job card. A header row toggles expansion, then come summary lines or the raw message,
 * a footer with the aggregation and attempt counts, and an expandable delivery timeline.
 */
@Composable
private fun AlarmJobRow(job: AlarmJob, events: List<AlarmDeliveryRecord>, batchItems: List<AlarmBatchItem>) {
    // This uses plain remember rather than saveable state, so the expanded flag resets when the
    // row leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Null device ids are mapped to an empty string, so every item without an id collapses into
    // one entry, and the first occurrence is kept. For example, device ids A, null, A, null give
    // two rows: the first A and the first null.
    val unitDevices = remember(batchItems) {
        batchItems.distinctBy { it.deviceId ?: "" }
    }
    // The message is chosen in this order: the first local_preview_started record with voice text,
    // then the first play_started record with voice text, then the first non-empty SMS content,
    // then the job's message, then its title, then a fixed default. "First" follows the order of
    // the events list. The choice is recomputed only when the events or the job change.
    val message = remember(events, job) {
        val latestPreview = events.firstOrNull { it.eventType == "local_preview_started" && !it.voiceText.isNullOrEmpty() }
            ?: events.firstOrNull { it.eventType == "play_started" && !it.voiceText.isNullOrEmpty() }
        latestPreview?.voiceText?.takeIf { it.isNotEmpty() }
            ?: events.firstNotNullOfOrNull { it.smsContent?.takeIf { content -> content.isNotEmpty() } }
            ?: job.message
            ?: job.title
            ?: "设备告警通知"
    }
    // parse returning null selects the plain-text branch below.
    val summary = remember(message) { AlarmParsedSummary.parse(message) }
    SectionCard(contentPadding = PaddingValues(18.dp)) {
        // The whole header row is the click target for expanding the card, not just the arrow
        // icon.
        Row(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }, verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text(Formats.compactDateTime(job.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Text(alarmTypeText(job.alarmType), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            }
            Text(
                AlarmPresentation.statusText(job.status),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = AlarmPresentation.statusColor(job.status)
            )
            Spacer(Modifier.width(6.dp))
            // The arrow flips 180 degrees on expansion. The rotation switches at once, without
            // animation.
            Icon(
                Icons.Filled.ExpandMore,
                null,
                modifier = Modifier.size(18.dp).rotate(if (expanded) 180f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.height(13.dp))
        // A parsed summary renders six labelled lines in a fixed order.
        if (summary != null) {
            SummaryLine("发生时间", summary.occurredAt)
            Spacer(Modifier.height(8.dp))
            SummaryLine("告警类型", summary.alarmType)
            Spacer(Modifier.height(8.dp))
            SummaryLine("所属鱼塘", summary.pond)
            Spacer(Modifier.height(8.dp))
            SummaryLine("告警数量", "${summary.count} 条")
            Spacer(Modifier.height(8.dp))
            // Batch items take precedence over device names parsed from the message. The parsed
            // names are shown only when there are no batch items.
            DeviceLines(unitDevices, summary.devices)
            Spacer(Modifier.height(8.dp))
            // Alarm ids are joined with the Chinese enumeration comma.
            SummaryLine("告警序号", summary.alarmIds.joinToString("、"))
        } else {
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // In the unparsed branch the device row appears only when batch items exist, because
            // the fallback list passed here is empty.
            if (unitDevices.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                DeviceLines(unitDevices, emptyList())
            }
        }
        Spacer(Modifier.height(13.dp))
        CardDivider()
        Spacer(Modifier.height(13.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null aggregation count displays as 1, and a null attempt count displays as 0.
            Text("合并 ${job.aggregationCount ?: 1} 条", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(16.dp))
            Text("尝试 ${job.attemptCount ?: 0} 次", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Records are listed in the order of the events list, each with a spacer above it. Only
        // the timeline animates in and out; the summary stays visible.
        AnimatedVisibility(expanded) {
            Column {
                events.forEach { record ->
                    Spacer(Modifier.height(8.dp))
                    AlarmTimelineRow(record, job.phone)
                }
            }
        }
    }
}

/**
 * A row with a fixed-width 64dp label and a value that wraps in the remaining width, so values
 * line up across lines.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(64.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows either one line per batch item or, only when there are none, one line per fallback name.
 * The two lists are never merged.
 */
@Composable
private fun DeviceLines(batchItems: List<AlarmBatchItem>, fallback: List<String>) {
    Row(verticalAlignment = Alignment.Top) {
        Text("涉及设备", modifier = Modifier.width(64.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            if (batchItems.isNotEmpty()) {
                batchItems.forEach { item ->
                    Text(item.displayText, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                fallback.forEach { device ->
                    Text(device, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * One delivery record in the timeline: a colored status dot, a title, a success label, the time
 * and channel, and detail text.
 */
@Composable
private fun AlarmTimelineRow(record: AlarmDeliveryRecord, phone: String?) {
    // A null success value marks a neutral record and 1 marks success. Every other value,
    // including 0, is shown as a failure. The label text further down follows the same mapping.
    val color = when (record.success) {
        null -> MaterialTheme.colorScheme.onSurfaceVariant
        1 -> AppColors.Accent
        else -> AppColors.Danger
    }
    // Dialing and fallback SMS events show the target phone number after the event name
    val title = remember(record, phone) {
        // Lookup order is the mapped event text, then the raw event type, then a default. A null
        // event type looks up the empty-string key; with no entry there, it falls through to the
        // default.
        val base = AlarmPresentation.eventText[record.eventType.orEmpty()] ?: record.eventType ?: "发送记录"
        when (record.eventType) {
            "call_dialing", "fallback_sms_sending" -> if (phone.isNullOrEmpty()) base else "$base：$phone"
            else -> base
        }
    }
    val detail = remember(record) { AlarmPresentation.detailText(record) }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).padding(11.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A 50-percent corner radius makes the 9dp box a circle. The 5dp top padding lines the dot
        // up with the title's first line.
        Box(modifier = Modifier.padding(top = 5.dp).size(9.dp).clip(RoundedCornerShape(50)).background(color))
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    when (record.success) {
                        null -> "记录"
                        1 -> "成功"
                        else -> "失败"
                    },
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    Formats.compactDateTime(record.occurredAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.width(7.dp))
                // Any channel other than sms or call, including null, is labelled as a system
                // entry.
                Text(
                    when (record.channel) {
                        "sms" -> "短信"
                        "call" -> "电话"
                        else -> "系统"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Known alarm type codes map to fixed labels. An unknown code is shown as-is, and null gets a
 * generic alarm label.
 */
private fun alarmTypeText(value: String?): String = when (value) {
    "power_lost" -> "断电告警"
    "over_current" -> "超流告警"
    else -> value ?: "设备告警"
}
