/*
 * Draws the login button's text, which switches while the shared loading flag is true; the
 * RowScope argument is not used.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginButtonLabel(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (loading.value) "登录中" else "登录")
    }
}
