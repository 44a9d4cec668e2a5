/*
 * Shows the save button's content from the view model's UI state: a small spinner while a schedule
 * save is in progress, otherwise the text label.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.ui.AppViewModel

@Composable
private fun RowScope.SaveButtonLabel(state: State<AppViewModel.UiState>) {
    // Reading state.value here makes the label recompose whenever isScheduleSaving flips.
    if (state.value.isScheduleSaving) {
        CircularProgressIndicator(
            modifier = Modifier.width(20.dp).height(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("保存定时任务")
    }
}
