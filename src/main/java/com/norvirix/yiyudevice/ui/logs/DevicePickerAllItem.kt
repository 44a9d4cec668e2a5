/*
 * Renders the picker row with an empty id, which shows as selected while the current selection is
 * empty.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DevicePickerAllItem(
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = DevicePickerRow("", "全部设备", selected.isEmpty(), onSelect)
}
