/*
 * Labels the delete-account button, showing the in-progress text while loadingState is true and
 * the permanent-delete text otherwise.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DeleteAccountButtonLabel(loadingState: MutableState<Boolean>) {
    Text(if (loadingState.value) "删除中…" else "永久删除账户")
}
