/*
 * Lets the user put a device into one cell of a pond by typing or scanning its id.
 * DeployDeviceScreen turns the cell index into a row-and-column label and hands everything to
 * DeployDeviceScreenContent, which composes SimpleDeployDeviceScreen. That screen owns the id text
 * and the saving flag. It passes them, with the pond, the cell index and onSave (set to onBack
 * here), to DeviceIdSection.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.norvirix.yiyudevice.data.PondGrid
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard

/** Adds a device to one cell of a pond, by its 8-digit id typed or scanned. */
@Composable
fun DeployDeviceScreen(model: AppViewModel, pondId: String, cell: Int, onBack: () -> Unit) {
    // The cell as the device card writes it: index 4 is 第2行第2列.
    val position = "第${cell / PondGrid.COLUMNS + 1}行第${cell % PondGrid.COLUMNS + 1}列"
    // The scanner fills the id field, which SimpleDeployDeviceScreen owns, so it is launched there.
    DeployDeviceScreenContent(model, pondId, position, onBack, onScan = {}, onSave = onBack, cellIndex = cell)()
}

/**
 * position is only shown on screen; cellIndex is what goes to DeviceIdSection, together with
 * pondId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SimpleDeployDeviceScreen(
    viewModel: AppViewModel,
    pondId: String,
    position: String,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onSave: () -> Unit,
    cellIndex: Int,
) {
    val uiState = viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Held here rather than in the input, so the scan result and DeviceIdSection write the same
    // value; it starts empty and is lost when this screen leaves composition.
    val deviceId = remember { mutableStateOf("") }
    // The saving flag also lives here and is handed to DeviceIdSection along with the id.
    val saving = remember { mutableStateOf(false) }
    // The code's digits, at most 8, fill the id field; a cancelled scan changes nothing.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { deviceId.value = it.filter(Char::isDigit).take(8) }
    }
    // The scan action calls onScan before launching the scanner; DeployDeviceScreen passes an
    // empty onScan, so only the launch has an effect there.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加设备") },
                navigationIcon = { DeployDeviceBackIcon(onBack) },
                actions = {
                    DeployDeviceScanButton(launchScanner = {
                        onScan()
                        scanner.launch(ScanOptions().setPrompt("扫描设备上的编号码").setBeepEnabled(false))
                    })
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A pond id that is not among the loaded ponds gives null here; the section also
            // receives pondId itself.
            SectionCard { PondInfoSection(uiState.value.ponds.firstOrNull { it.id == pondId }, pondId, position) }
            // The scope, both states and onSave all go to DeviceIdSection, which sees the same id
            // the scanner writes.
            SectionCard { DeviceIdSection(scope, viewModel, pondId, cellIndex, onSave, deviceId, saving) }
        }
    }
}

/** The device id field; the caller keeps it to digits and at most 8 of them. */
@Composable
internal fun EightDigitInput(value: String, onValueChange: (String) -> Unit) {
    // The counter reads the value's length, so "1234" shows 4/8; the number keyboard is only a
    // hint, and the text is passed on as typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("8 位数字编号") },
        supportingText = { Text("${value.length}/8") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        textStyle = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 4.sp),
    )
}
