/*
 * Deletes the pond through the view model and calls onBack only when deletePond reports success,
 * so a failed delete leaves the screen open.
 */
package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel

internal class DeletePondAction(
    private val viewModel: AppViewModel,
    private val pond: Pond,
    private val onBack: () -> Unit
) {
    suspend fun delete() {
        if (viewModel.deletePond(pond)) {
            onBack()
        }
    }
}
