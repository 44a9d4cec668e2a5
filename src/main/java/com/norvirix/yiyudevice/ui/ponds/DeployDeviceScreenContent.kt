/*
 * Captures every argument of SimpleDeployDeviceScreen at construction and composes that screen
 * when the instance is invoked.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.Composable
import com.norvirix.yiyudevice.ui.AppViewModel

/**
 * 将捕获的参数原样转交给 [SimpleDeployDeviceScreen]。
 */
internal class DeployDeviceScreenContent(
    private val viewModel: AppViewModel,
    private val pondId: String,
    private val position: String,
    private val onBack: () -> Unit,
    private val onScan: () -> Unit,
    private val onSave: () -> Unit,
    private val cellIndex: Int,
) {
    /**
     * Must run inside composition; each call uses the values fixed at construction, so new
     * arguments need a new instance.
     */
    @Composable
    operator fun invoke() {
        SimpleDeployDeviceScreen(
            viewModel = viewModel,
            pondId = pondId,
            position = position,
            onBack = onBack,
            onScan = onScan,
            onSave = onSave,
            cellIndex = cellIndex,
        )
    }
}
