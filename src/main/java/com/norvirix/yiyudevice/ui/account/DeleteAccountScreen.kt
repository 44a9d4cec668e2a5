/*
 * Deletes the signed-in account behind a typed confirmation. The password, the typed confirmation
 * and the loading flag are MutableState holders. They are handed to DeleteAccountFields and
 * deleteAccountRequest, which read and write them directly. The button needs the confirmation to
 * equal DELETE_ACCOUNT_KEYWORD exactly and no request in flight.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.launch

/** The text the user must type before the delete button turns on. */
internal const val DELETE_ACCOUNT_KEYWORD = "删除账户"

@Composable
internal fun DeleteAccountKeywordLabel(keyword: String) {
    Text("请输入「$keyword」以确认")
}

/** Deletes the signed-in account; the button is enabled only when the typed text equals the keyword. */
@Composable
fun DeleteAccountScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    // These are kept as MutableState objects rather than delegated vars, so the same holders can
    // be passed to the helper composable and the request function.
    val password = remember { mutableStateOf("") }
    val confirmText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AccountScreenScaffold(
        title = "注销账户",
        icon = Icons.Rounded.PersonRemove,
        onBack = onBack,
        badgeText = "不可恢复",
        badgeColor = AppColors.Danger,
    ) {
        SectionCard { DeleteAccountFields(password, confirmText, DELETE_ACCOUNT_KEYWORD) }
        Spacer(Modifier.height(16.dp))
        // loading is set in the click handler, before the coroutine starts, so the button turns
        // off at once and a quick second tap cannot launch another request. The comparison is
        // exact, so typed text with extra spaces keeps the button disabled.
        Button(
            onClick = {
                loading.value = true
                scope.launch { deleteAccountRequest(viewModel, onBack, password, loading) }
            },
            enabled = confirmText.value == DELETE_ACCOUNT_KEYWORD && !loading.value,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.Danger),
            modifier = Modifier.fillMaxWidth(),
        ) { DeleteAccountButtonLabel(loading) }
    }
}
