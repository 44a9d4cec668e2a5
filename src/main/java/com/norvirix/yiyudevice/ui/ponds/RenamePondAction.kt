/*
 * Starts a rename by loading the pond's current name into the shared text state and marking that
 * pond as the one being renamed.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.data.Pond

class RenamePondAction(
    private val pond: Pond,
    private val renameText: MutableState<String>,
    private val renamingPond: MutableState<Pond?>,
) : () -> Unit {

    override operator fun invoke() {
        renameText.value = pond.name
        renamingPond.value = pond
    }
}
