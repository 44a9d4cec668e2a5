/*
 * Confirms a pond rename: on click it launches renamePond with the current renameText in the given
 * scope. It then sets showRename to false at once, without waiting for the launched rename to
 * finish.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PondRenameButton(
    private val coroutineScope: CoroutineScope,
    private val viewModel: AppViewModel,
    private val pond: Pond,
    private val renameText: MutableState<String>,
    private val showRename: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                coroutineScope.launch {
                    viewModel.renamePond(pond, renameText.value)
                }
                showRename.value = false
            }
        ) { Text(text = "确认") }
    }
}
