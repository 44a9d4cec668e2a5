/*
 * Bundles the account screen's state holders and NavHostController into one object that acts as a
 * function of LazyListScope. Calling it forwards everything to accountScreenItems, with the list
 * scope as the last argument.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.AppViewModel

/**
 * Holds references to the caller's state objects, so edits made by the list items reach the caller
 * directly.
 */
class AccountListContent(val state: State<AppViewModel.UiState>, val nicknameDraft: MutableState<String>, val nicknameError: MutableState<String?>, val showNicknameEditor: MutableState<Boolean>, val navController: NavHostController, val confirmLogout: MutableState<Boolean>) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        return accountScreenItems(state, nicknameDraft, nicknameError, showNicknameEditor, navController, confirmLogout, scope)
    }
}
