/*
 * Lets the user enter an eight-digit device number and add it to a pond cell through AppViewModel.
 * The caller owns the digit text and the saving flag as MutableState, and this section both reads
 * and writes them. The save runs in the caller's coroutine scope and calls onBack only after a
 * successful add.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DeviceIdSection(
    scope: CoroutineScope,
    viewModel: AppViewModel,
    pondId: String,
    cellIndex: Int,
    onBack: () -> Unit,
    deviceId: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    Text("设备编号", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(14.dp))
    // Non-digits are dropped and the value is capped at eight characters, e.g. pasting
    // "12a34567890" stores "12345678".
    EightDigitInput(
        value = deviceId.value,
        onValueChange = { deviceId.value = it.filter(Char::isDigit).take(8) },
    )
    Spacer(Modifier.height(16.dp))
    // Requiring no save in flight blocks double submission while addDevice is running.
    val canSave = deviceId.value.length == 8 && !saving.value
    Button(
        onClick = {
            saving.value = true
            scope.launch {
                val ok = viewModel.addDevice(deviceId.value, pondId, cellIndex)
                // The flag is cleared whether or not the add succeeded, so after a failure the
                // screen stays open for a retry.
                saving.value = false
                if (ok) {
                    onBack()
                }
            }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = canSave,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
    ) {
        Text(if (saving.value) "保存中" else "添加", fontWeight = FontWeight.Bold)
    }
}
