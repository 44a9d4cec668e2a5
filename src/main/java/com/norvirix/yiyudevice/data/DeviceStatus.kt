/*
 * Holds one device's reported status plus getters that turn raw fields into booleans and display
 * strings. Each flag counts as set only when it equals exactly 1, so null or any other value reads
 * as unset. isOnline needs online set while stale and powerLost are both unset. hasAlarm and
 * alarmText both build on isOverCurrent, which accepts either of the two over-current field names.
 */
package com.norvirix.yiyudevice.data

import com.google.gson.annotations.SerializedName

/**
 * 设备运行状态。
 *
 * 注意:
 *  - online/stale/switchState/powerLost 等标志位都用 Int?, 以 1 表示置位;
 *  - 过流故障同时接受 over_current_fault 与 oc_fault 两个字段名;
 *  - ia/ib/ic/ocLimit/ocPeak 为可选量测。
 */
data class DeviceStatus(
    val deviceId: String = "",
    val deviceAlias: String? = null,
    /** 在线标志位, 1=在线 */
    val online: Int? = null,
    /** 过期标志, 1=过期 */
    val stale: Int? = null,
    /** 继电器开关状态, 1=合闸(开) */
    val switchState: Int? = null,
    /** 断电标志, 1=断电 */
    val powerLost: Int? = null,
    val lastSeenAgeSec: Int? = null,
    val lastSeenAt: String? = null,
    val lastMsgid: String? = null,
    /** 最后一条指令 */
    val lastCmd: String? = null,
    val lastReason: String? = null,
    val ia: Double? = null,
    val ib: Double? = null,
    val ic: Double? = null,
    val bootVersion: String? = null,
    val bootProject: String? = null,
    val ocLimit: Double? = null,
    val ocPeak: Double? = null,
    /** 过流故障标志(新命名) */
    @SerializedName("over_current_fault") val overCurrentFault: Int? = null,
    /** 过流故障标志(旧命名兼容) */
    @SerializedName("oc_fault") val legacyOcFault: Int? = null,
    val formattedAddress: String? = null,
    val locationProvince: String? = null,
    val locationCity: String? = null,
    val locationDistrict: String? = null,
    val locationLng: Double? = null,
    val locationLat: Double? = null,
    val locationAt: String? = null,
    /** 地理编码状态, "failed" 表示解析失败 */
    val geocodeStatus: String? = null,
    val updatedAt: String? = null,
) {
    /** 与 deviceId 相同 */
    val id: String get() = deviceId
    /** 在线且未过期 且未断电 */
    val isOnline: Boolean get() = online == 1 && stale != 1 && powerLost != 1
    /** 继电器合闸(开)状态 */
    val isOn: Boolean get() = switchState == 1
    /** 过流故障 — 兼容新旧两套字段名 */
    val isOverCurrent: Boolean get() = overCurrentFault == 1 || legacyOcFault == 1
    /** 任何告警 */
    val hasAlarm: Boolean get() = isOverCurrent || powerLost == 1
    /** 告警文案(中文短标签) */
    val alarmText: String
        get() = buildList {
            // Both labels can appear, joined as "超流告警 · 断电告警". The generic fallback text is used
            // only when hasAlarm is false.
            if (isOverCurrent) add("超流告警")
            // A device with power lost also reads as offline, because isOnline checks powerLost.
            if (powerLost == 1) add("断电告警")
        }.joinToString(" · ").ifEmpty { "设备告警" }
    /** 三相电流最大值 */
    val maxCurrent: Double get() = maxOf(ia ?: 0.0, ib ?: 0.0, ic ?: 0.0)
    /** 位置主文本 */
    val locationDisplay: String
        get() = when {
            // A non-blank address wins even when the coordinates are null.
            !formattedAddress.isNullOrBlank() -> formattedAddress
            // The failure text shows only when geocodeStatus is exactly "failed". Any other
            // status, including null, shows the pending text.
            locationLng != null && locationLat != null ->
                if (geocodeStatus == "failed") "地址解析失败" else "地址解析中"
            else -> "暂未获取基站位置"
        }
    /** 位置副文本(基站声明 + 经纬度 + 上报时间拼接), 只有声明时为 null */
    val locationMeta: String?
        get() = buildList {
            // The disclaimer is always present, so a list of size 1 means nothing else was added
            // and takeIf returns null.
            add("基站定位仅供参考")
            if (locationLng != null && locationLat != null) {
                // Longitude comes first, at six decimals: 116.4 and 39.9 give "116.400000,
                // 39.900000".
                add("%.6f, %.6f".format(locationLng, locationLat))
            }
            // A null result adds nothing to the list.
            formatLocationTime(locationAt)?.let { add(it) }
        }.takeIf { it.size > 1 }?.joinToString(" · ")
}
