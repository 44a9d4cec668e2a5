package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.CardDivider
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors

// Account settings card shown for a signed-in user.
@Composable
internal fun LazyItemScope.AccountSettingsItem(
    navController: NavHostController,
    state: State<AppViewModel.UiState>,
    confirmLogout: MutableState<Boolean>,
) {
    // Zero content padding lets each row and divider reach the card edges.
    SectionCard(contentPadding = PaddingValues(0.dp)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val email = Icons.Filled.Email
            val user = state.value.user
            val email1 = user?.email
            // A null user, a null email and an empty email all show the same placeholder, e.g. ""
            // -> "未绑定".
            val email2 = email1?.ifEmpty { "未绑定" } ?: "未绑定"
            SettingRow(
                icon = email,
                label = "绑定邮箱",
                value = email2,
                onClick = {
                    navController.navigate("account-email")
                }
            )
            CardDivider()
            val phone = Icons.Filled.Phone
            val alarmPhone = state.value.alarmPhone
            // alarmPhone is non-null here, so only the empty string falls back to the placeholder.
            val ifEmpty = if (alarmPhone.isEmpty()) "未设置" else alarmPhone
            SettingRow(
                icon = phone,
                label = "告警接收电话",
                value = ifEmpty,
                onClick = {
                    navController.navigate("alarm-phone")
                }
            )
            CardDivider()
            val lock = Icons.Filled.Lock
            SettingRow(
                icon = lock,
                label = "修改密码",
                value = null,
                onClick = {
                    navController.navigate("change-password")
                }
            )
            CardDivider()
            val badge = Icons.Filled.Badge
            val deployments = state.value.deployments
            val size = deployments.size
            // Cloud deployment count with a unit suffix, e.g. 3 deployments -> "3台".
            val string = size.toString()
            val plus = string.plus("台")
            // onClick is null because this row only displays the count.
            SettingRow(
                icon = badge,
                label = "云端设备",
                value = plus,
                onClick = null
            )
            CardDivider()
            val logout = Icons.Filled.Logout
            val danger = AppColors.Danger
            // Tapping does not log out here; it only sets confirmLogout to true, leaving the
            // confirmation and sign-out to whoever observes that state.
            SettingRow(
                icon = logout,
                label = "退出登录",
                value = null,
                onClick = {
                    confirmLogout.value = true
                },
                tone = danger
            )
        }
    }
}
