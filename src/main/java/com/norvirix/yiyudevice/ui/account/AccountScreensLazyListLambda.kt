package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * Passes the captured states and controller through unchanged, adding the receiving LazyListScope
 * last, so an instance can serve as lazy list content.
 */
class AccountScreensLazyListLambda(val loginLogs: State<List<AccountLoginLog>>, val primaryText: MutableState<String?>, val secondaryText: MutableState<String?>, val flag: MutableState<Boolean>, val navController: NavHostController, val extraText: MutableState<String?>, val entries: State<List<String>>) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        return accountScreenItems(loginLogs, primaryText, secondaryText, flag, navController, extraText, entries, scope)
    }
}
