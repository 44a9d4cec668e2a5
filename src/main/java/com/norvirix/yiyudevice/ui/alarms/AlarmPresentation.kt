/*
 * Maps raw status and event codes from alarm delivery records to Chinese display text and a theme
 * color. statusText and statusColor take a status string, eventText names an event type, and
 * detailText builds the body line for one AlarmDeliveryRecord; nothing is stored between calls.
 */
package com.norvirix.yiyudevice.ui.alarms

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norvirix.yiyudevice.data.AlarmDeliveryRecord
import com.norvirix.yiyudevice.ui.theme.AppColors

internal object AlarmPresentation {

    /**
     * Labels keyed by eventType; looking up an unlisted type returns null, so callers need their
     * own fallback.
     */
    val eventText: Map<String, String> = mapOf(
        "local_preview_started" to "执行终端开始本地播报告警",
        "local_preview_finished" to "执行终端本地告警播报完成",
        "local_preview_failed" to "执行终端本地告警播报失败",
        "sms_sending" to "短信发送中",
        "sms_success" to "短信发送成功",
        "sms_failed" to "短信发送失败",
        "call_dialing" to "开始拨号",
        "call_connected" to "对方已接听",
        "call_disconnected" to "电话已结束",
        "play_started" to "开始播放告警语音",
        "play_finished" to "告警语音播放完成",
        "fallback_sms_sending" to "电话未接通，发送补充短信",
        "fallback_sms_success" to "补充短信发送成功",
        "fallback_sms_failed" to "补充短信发送失败",
        "recovered_answered" to "根据接听记录自动完成",
        "recovery_sms_scheduled" to "拨号异常，转为补充短信",
        "completed" to "任务完成",
        "failed" to "任务失败",
    )

    /**
     * A null status reads as waiting, and an unknown code is shown as the raw code itself.
     */
    fun statusText(status: String?): String {
        if (status == null) return "等待处理"
        return when (status) {
            "pending" -> "等待发送"
            "claimed" -> "已领取"
            "sms_sending" -> "短信发送中"
            "sms_success" -> "短信已发送"
            "sms_failed" -> "短信失败"
            "call_dialing" -> "正在拨号"
            "call_connected" -> "已接听"
            "play_started" -> "语音播放中"
            "play_finished" -> "语音播放完成"
            "call_disconnected" -> "通话已结束"
            "fallback_sms_pending" -> "等待补充短信"
            "fallback_sms_sending" -> "补充短信发送中"
            "fallback_sms_success" -> "补充短信已发送"
            "fallback_sms_failed" -> "补充短信失败"
            "retry_wait" -> "等待重试"
            "completed" -> "已完成"
            "failed" -> "失败"
            "cancelled" -> "已取消"
            else -> status
        }
    }

    /**
     * Only 'completed' gets the accent color and only the four failure or cancel codes get danger;
     * every other status, null included, gets warning.
     */
    @Composable
    fun statusColor(status: String?): Color = when (status) {
        "completed" -> AppColors.Accent
        "failed", "sms_failed", "fallback_sms_failed", "cancelled" -> AppColors.Danger
        else -> AppColors.Warning
    }

    /**
     * Prefers the spoken text for playback starts and the SMS body for fallback SMS sends, then
     * falls back to a fixed phrase per event type or a translation of the raw detail.
     */
    fun detailText(record: AlarmDeliveryRecord): String {
        if ((record.eventType == "play_started" || record.eventType == "local_preview_started")
            && !record.voiceText.isNullOrEmpty()
        ) {
            return record.voiceText
        }
        if (record.eventType == "fallback_sms_sending" && !record.smsContent.isNullOrEmpty()) {
            return record.smsContent
        }

        val raw = record.detail.orEmpty()
        // Branches are checked in order, so an event-type match wins over the raw detail codes; a
        // completed record whose detail starts with 'Fallback SMS delivered', in any case, reads
        // as a fallback SMS notice.
        return when {
            // Reached only when voiceText was null or empty.
            record.eventType == "local_preview_started" -> "正在通过执行终端的本地扬声器播报告警内容"
            record.eventType == "local_preview_finished" -> "告警内容已通过执行终端的本地扬声器播放完成"
            record.eventType == "local_preview_failed" -> raw.ifEmpty { "执行终端未能完成本地扬声器播报" }
            record.eventType == "completed" && raw.lowercase().startsWith("fallback sms delivered") -> "电话未接通，补发SMS短信提醒"
            record.eventType == "call_disconnected" && record.success == 1 -> "通话已结束（已接听）"
            raw == "call answered" -> "已接听"
            raw == "NO ANSWER" -> "无人接听"
            raw == "BUSY" -> "忙线或拒接"
            raw == "NO CARRIER" -> "呼叫失败"
            raw == "CHUP" -> "本机挂断"
            raw == "voice delivered" -> "语音告警已送达"
            else -> raw.ifEmpty { "已记录" }
        }
    }
}
