/*
 * Sorts an ActivityLog entry into one of seven action kinds and gives the icon and tint used to
 * draw it. from() checks the structured event code first. It falls back to keyword matching on the
 * title and detail only when the code is null or not recognised. A null result means nothing
 * matched.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.norvirix.yiyudevice.data.ActivityLog
import com.norvirix.yiyudevice.ui.theme.AppColors

/** Categories of user-meaningful device actions, derived from an `ActivityLog`. */
enum class ActionKind {
    SWITCHED_ON, SWITCHED_OFF, OVER_CURRENT, POWER_LOST, BOOTED, SCHEDULED, LOGIN;

    /**
     * SWITCHED_ON and SWITCHED_OFF share an icon, as do OVER_CURRENT and POWER_LOST, so only
     * tint() tells each pair apart.
     */
    val icon: ImageVector get() = when (this) {
        SWITCHED_ON -> Icons.Filled.PowerSettingsNew
        SWITCHED_OFF -> Icons.Filled.PowerSettingsNew
        OVER_CURRENT -> Icons.Filled.ErrorOutline
        POWER_LOST -> Icons.Filled.ErrorOutline
        BOOTED -> Icons.Filled.Refresh
        SCHEDULED -> Icons.Filled.Schedule
        LOGIN -> Icons.Filled.Person
    }

    @Composable
    fun tint(): Color = when (this) {
        SWITCHED_ON -> AppColors.Accent
        SWITCHED_OFF -> MaterialTheme.colorScheme.onSurfaceVariant
        OVER_CURRENT -> AppColors.Warning
        POWER_LOST -> AppColors.Danger
        BOOTED -> Color(0xFF1976D2)
        SCHEDULED -> Color(0xFF3F51B5)
        LOGIN -> AppColors.Accent
    }

    companion object {
        fun from(item: ActivityLog): ActionKind? {
            // A recognised code wins over the text, so a "boot" entry is BOOTED even if its detail
            // holds a switch keyword.
            fromEventCode(item.eventCode)?.let { return it }
            // A null detail becomes an empty string, which matches no keyword.
            return fromText(item.title, item.detail.orEmpty())
        }

        /** Maps structured device event codes. */
        private fun fromEventCode(code: String?): ActionKind? = when (code) {
            "boot" -> BOOTED
            "power_lost" -> POWER_LOST
            "over_current" -> OVER_CURRENT
            "login_success", "login_failed" -> LOGIN
            else -> null
        }

        /** Keyword fallback on the title and detail text. */
        private fun fromText(title: String, detail: String): ActionKind? {
            // Switch keywords are checked in the title, then the detail, before any other keyword.
            // So a detail with both a switch keyword and an over-current keyword gives a switch
            // kind.
            switchState(title)?.let { return it }
            switchState(detail)?.let { return it }
            return when {
                detail.contains("峰值") || detail.contains("限值") || detail.contains("超流") ->
                    OVER_CURRENT
                detail.contains("电源中断") || detail.contains("断电") -> POWER_LOST
                detail.contains("版本") || detail.contains("上电") -> BOOTED
                detail.contains("计划") || detail.contains("定时") -> SCHEDULED
                detail.contains("登录") -> LOGIN
                else -> null
            }
        }

        private fun switchState(text: String): ActionKind? = when {
            // The off keyword is tested first, so text holding both keywords is SWITCHED_OFF.
            text.contains("断开") -> SWITCHED_OFF
            text.contains("接通") -> SWITCHED_ON
            else -> null
        }
    }
}
