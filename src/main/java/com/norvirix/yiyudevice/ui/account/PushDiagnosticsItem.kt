/*
 * Renders the current-device card for a lazy list, showing a masked token line, the push
 * environment from PushTokenStore and a logged-in flag taken from the view model's UiState.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.PushTokenStore
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors

class PushDiagnosticsItem(
    private val state: State<AppViewModel.UiState>,
) {
    /**
     * As a LazyItemScope extension member, it can only be invoked from an item block of a lazy
     * list with an instance in scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        SectionCard {
            Text(
                text = "当前设备",
                color = AppColors.DarkGreen,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(12.dp))
            InfoLine("令牌", maskedToken())
            Spacer(Modifier.height(8.dp))
            InfoLine("推送环境", PushTokenStore.environmentDescription)
            Spacer(Modifier.height(8.dp))
            // Reading state.value here ties recomposition to UiState changes, so this line
            // switches text whenever isAuthenticated changes.
            InfoLine("登录状态", if (state.value.isAuthenticated) "已登录" else "未登录")
        }
    }
}
