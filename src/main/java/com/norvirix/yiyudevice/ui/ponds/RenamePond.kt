/*
 * Suspends while forwarding the pond and new name unchanged to viewModel.renamePond.
 */
package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel

internal suspend fun renamePond(
    viewModel: AppViewModel,
    pond: Pond,
    renameText: String,
) {
    viewModel.renamePond(pond, renameText)
}
