package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.Composer
import com.norvirix.yiyudevice.ui.AppViewModel

/**
 * 将捕获的参数原样转交给 [SimpleDeployDeviceScreen]。
 */
internal class PondsScreensLambda28(
    private val viewModel: AppViewModel,
    private val pondId: String,
    private val position: String,
    private val onBack: () -> Unit,
    private val onScan: () -> Unit,
    private val onSave: () -> Unit,
    private val cellIndex: Int,
) : (Composer, Int) -> Unit {
    /**
     * changed passes through untouched so SimpleDeployDeviceScreen receives the caller's
     * recomposition flags; composer must be the one Compose supplies for this call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        SimpleDeployDeviceScreen(
            viewModel = viewModel,
            pondId = pondId,
            position = position,
            onBack = onBack,
            onScan = onScan,
            onSave = onSave,
            cellIndex = cellIndex,
            composer = composer,
            changed = changed,
        )
    }
}
