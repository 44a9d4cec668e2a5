/*
 * Renders the picker row for the device at a list index, labelled with its alias and shown as
 * selected when its id equals the current selection.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DevicePickerItem(
    private val items: List<String>,
    private val aliases: Map<String, String>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws.
        val deviceId = items[index]
        // Blank aliases fall back to the device id
        val alias = aliases[deviceId]?.ifBlank { null } ?: deviceId
        DevicePickerRow(deviceId, alias, selected == deviceId, onSelect)
    }
}
