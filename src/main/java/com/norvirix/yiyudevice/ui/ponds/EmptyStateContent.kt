/*
 * Shows the empty-state message as a lazy list item, picking its headline by whether any
 * deployments exist at all.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.common.EmptyState

class EmptyStateContent(
    private val visibleDeployments: List<DeviceDeployment>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState(
            if (visibleDeployments.isEmpty()) "暂无设备" else "没有符合条件的设备",
            "可切换到「按鱼塘」添加设备。",
        )
    }
}
