package com.norvirix.yiyudevice.ui.ponds

/**
 * Each constant carries its display label in title.
 */
internal enum class DeviceListFilter(val title: String) {
    ALL("全部"),
    ONLINE("在线"),
    OFFLINE("离线"),
    ALARM("告警"),
}
