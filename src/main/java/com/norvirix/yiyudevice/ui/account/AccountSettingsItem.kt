/*
 * Builds a single card of five SettingRow entries separated by CardDivider, with values read from
 * the view model's UiState on each recomposition. Four rows show the bound email, the alarm phone,
 * a password action and the cloud deployment count. Three of the tappable rows navigate to their
 * own routes, and the count row has no click handler. The logout row never signs out by itself; it
 * only sets the caller-owned confirmLogout flag, and the caller decides what follows.
 */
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
    // Content padding is set to zero here, unlike the actions card, which keeps SectionCard's
    // default.
    SectionCard(contentPadding = PaddingValues(0.dp)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The user may be null, so the email row must handle the absent-user case as well as
            // the missing-email case.
            val user = state.value.user
            // A null user, a null email and an empty email all show the same placeholder. For
            // example, the email "" is replaced by ifEmpty, and a null email falls through to the
            // elvis default.
            SettingRow(
                icon = Icons.Filled.Email,
                label = "绑定邮箱",
                value = user?.email?.ifEmpty { "未绑定" } ?: "未绑定",
                onClick = {
                    navController.navigate("account-email")
                }
            )
            CardDivider()
            // alarmPhone is used as a non-null string, and an empty string means it is unset, so
            // it shows the placeholder text.
            val alarmPhone = state.value.alarmPhone
            SettingRow(
                icon = Icons.Filled.Phone,
                label = "告警接收电话",
                value = if (alarmPhone.isEmpty()) "未设置" else alarmPhone,
                onClick = {
                    navController.navigate("alarm-phone")
                }
            )
            CardDivider()
            // The value is null because this row is an action only and has no current value to
            // show.
            SettingRow(
                icon = Icons.Filled.Lock,
                label = "修改密码",
                value = null,
                onClick = {
                    navController.navigate("change-password")
                }
            )
            CardDivider()
            // Cloud deployment count with a unit suffix, e.g. 3 deployments -> "3台".
            // onClick is null because this row only displays the count.
            SettingRow(
                icon = Icons.Filled.Badge,
                label = "云端设备",
                value = "${state.value.deployments.size}台",
                onClick = null
            )
            CardDivider()
            // Tapping only sets confirmLogout to true. The Danger tone marks the row as the one
            // destructive action in the card.
            SettingRow(
                icon = Icons.Filled.Logout,
                label = "退出登录",
                value = null,
                onClick = {
                    confirmLogout.value = true
                },
                tone = AppColors.Danger
            )
        }
    }
}
