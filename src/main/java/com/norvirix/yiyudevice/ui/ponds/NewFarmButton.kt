/*
 * Renders a text button that opens the farm editor for a new farm. Clearing the edited farm and
 * the name tells the editor it is creating rather than editing, and the manage view is hidden as
 * the editor opens.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.data.Farm

internal class NewFarmButton(
    private val editingFarm: MutableState<Farm?>,
    private val farmName: MutableState<String>,
    private val showFarmEditor: MutableState<Boolean>,
    private val showFarmManage: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
            TextButton(
                onClick = {
                    editingFarm.value = null
                    farmName.value = ""
                    showFarmEditor.value = true
                    showFarmManage.value = false
                },
                content = { NewFarmButtonLabel() },
            )
    }
}
