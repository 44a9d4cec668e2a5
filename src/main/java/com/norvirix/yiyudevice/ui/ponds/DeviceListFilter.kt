package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.data.Pond

/**
 * Each constant carries its display label in title.
 */
internal enum class DeviceListFilter(val title: String) {
    ALL("全部"),
    ONLINE("在线"),
    OFFLINE("离线"),
    ALARM("告警"),
}

/**
 * The all-devices list: ONLINE and ALARM test the status as the header's pills count (a device
 * with no status counts as offline); the search text matches device id, alias or pond name.
 */
internal fun visibleDevices(
    deployments: List<DeviceDeployment>,
    statuses: Map<String, DeviceStatus>,
    filter: DeviceListFilter,
    query: String,
    pondById: Map<String, Pond>,
): List<DeviceDeployment> {
    val text = query.trim()
    return deployments.filter { dep ->
        val status = statuses[dep.deviceId]
        val shown = when (filter) {
            DeviceListFilter.ALL -> true
            DeviceListFilter.ONLINE -> status?.isOnline == true
            DeviceListFilter.OFFLINE -> status?.isOnline != true
            DeviceListFilter.ALARM -> status?.hasAlarm == true
        }
        shown && (text.isEmpty() || listOfNotNull(dep.deviceId, dep.deviceAlias, pondById[dep.pondId]?.name)
            .any { it.contains(text, ignoreCase = true) })
    }
}
