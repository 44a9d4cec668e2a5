/*
 * Builds the content of one pond card in a lazy list. invoke looks up the pond at the given index,
 * asks the current UI state for that pond's deployments, and passes them with the device statuses
 * to PondCard. The open and rename callbacks are remembered action objects, so the same instance
 * is reused while their keys stay unchanged.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel

// Lazy-list item content: one pond card with its open and rename actions.
class PondCardItem(
    val items: List<Pond>,
    val onOpenPond: (Pond) -> Unit,
    val state: State<AppViewModel.UiState>,
    val renameText: MutableState<String>,
    val renamingPond: MutableState<Pond?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when the index is outside items, so the lazy list's item count must
        // match this list.
        val pond = items[index]
        val deployments = state.value.deployments(pond)
        PondCard(
            pond = pond,
            deployments = deployments,
            statuses = state.value.statuses,
            onOpenPond = remember(onOpenPond, pond) {
                OpenPondAction(onOpenPond, pond)
            },
            onLongClick = remember(pond) {
                // Keyed only on pond, so the action keeps the renameText and renamingPond holders
                // it first captured.
                RenamePondAction(pond, renameText, renamingPond)
            },
        )
    }
}
