/*
 * Wraps the daily activity summary in a SectionCard for a lazy list item. It builds a
 * StatusSectionContent from the same state and calls it with the card's column scope.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard

internal class LogsSummaryItem(
    private val state: State<AppViewModel.UiState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard { StatusSectionContent(state)(this) }
    }

}
