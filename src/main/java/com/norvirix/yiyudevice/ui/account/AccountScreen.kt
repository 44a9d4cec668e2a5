/*
 * Builds the account tab as a lazy list plus two dialogs, one for editing the nickname and one for
 * confirming logout. AccountScreen owns the dialog flags and the nickname draft and error as
 * remembered states. It hands them to the list through AccountListContent, whose cards only set
 * them, and shows each dialog when its flag turns true. accountScreenItems chooses sign-in actions
 * or settings by whether the state holds a user. Its last card navigates to diagnostics, the legal
 * pages and, only when signed in, account deletion.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.Routes
import com.norvirix.yiyudevice.ui.common.CardDivider
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.common.fieldDialogModifier
import com.norvirix.yiyudevice.ui.common.fieldDialogProperties
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/** The 我的 tab. It owns the nickname-editor and logout states its cards only set. */
@Composable
fun AccountScreen(viewModel: AppViewModel, navController: NavHostController) {
    // Kept as a State rather than a delegated value so the list items read state.value while they
    // compose and follow updates.
    val state = viewModel.state.collectAsState()
    // Held here rather than inside list items, which a lazy list disposes when they scroll out of
    // view.
    val nicknameDraft = remember { mutableStateOf("") }
    val nicknameError = remember { mutableStateOf<String?>(null) }
    val showNicknameEditor = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // LazyColumn expects LazyListScope.() -> Unit, and an object implementing
    // Function1<LazyListScope, Unit> fits that type.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = AccountListContent(state, nicknameDraft, nicknameError, showNicknameEditor, navController, confirmLogout),
    )

    // Dismissing only clears the flag; the draft and error stay until the header card seeds them
    // again.
    if (showNicknameEditor.value) AlertDialog(
        onDismissRequest = { showNicknameEditor.value = false },
        modifier = fieldDialogModifier,
        properties = fieldDialogProperties,
        title = { Text("修改昵称") },
        text = { AccountField(nicknameDraft.value, { nicknameDraft.value = it }, "昵称", error = nicknameError.value) },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // updateNickname reports errors through the callback into nicknameError, and
                    // only a true result closes the dialog, so a failure leaves it open with its
                    // message.
                    if (viewModel.updateNickname(nicknameDraft.value) { nicknameError.value = it }) showNicknameEditor.value = false
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { showNicknameEditor.value = false }) { Text("取消") } },
    )

    // The flag is cleared before logout starts, so the dialog closes at once instead of waiting
    // for the call.
    if (confirmLogout.value) AlertDialog(
        onDismissRequest = { confirmLogout.value = false },
        title = { Text("确认退出登录？") },
        text = { Text("退出后，本机不再显示云端的设备和记录。") },
        confirmButton = {
            TextButton(onClick = {
                confirmLogout.value = false
                scope.launch { viewModel.logout() }
            }) { Text("退出") }
        },
        dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text("取消") } },
    )
}

/** The account list: header, then sign-in actions or settings, then the pages opened from this tab. */
internal fun accountScreenItems(
    state: State<AppViewModel.UiState>,
    nicknameDraft: MutableState<String>,
    nicknameError: MutableState<String?>,
    showNicknameEditor: MutableState<Boolean>,
    navController: NavHostController,
    confirmLogout: MutableState<Boolean>,
    scope: LazyListScope,
) = with(scope) {
    // The header comes first in both states; when signed out, its tap action is disabled.
    item { AccountHeaderCard(state, nicknameDraft, nicknameError, showNicknameEditor) }
    // The same user check decides between the two cards, so exactly one of them appears.
    if (state.value.user == null) item { AccountActionsItem(navController) }
    else item { AccountSettingsItem(navController, state, confirmLogout) }
    item {
        SectionCard(contentPadding = PaddingValues(0.dp)) {
            SettingRow(Icons.Filled.NotificationsActive, "推送诊断", null, { navController.navigate(Routes.PUSH_DIAGNOSTICS) })
            CardDivider()
            SettingRow(Icons.Filled.Description, "用户协议", null, { navController.navigate(Routes.legal("用户协议", TERMS_URL)) })
            CardDivider()
            SettingRow(Icons.Filled.PrivacyTip, "隐私政策", null, { navController.navigate(Routes.legal("隐私政策", PRIVACY_URL)) })
            // The divider is added together with the delete row, so a signed-out card ends without
            // a trailing divider.
            if (state.value.user != null) {
                CardDivider()
                SettingRow(Icons.Filled.PersonRemove, "注销账户", null, { navController.navigate(Routes.DELETE_ACCOUNT) }, tone = AppColors.Danger)
            }
        }
    }
}
