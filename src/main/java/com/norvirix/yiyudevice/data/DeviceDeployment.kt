/*
 * Places one device in a pond cell, along with its permission, alias, schedule flag and owner
 * flag; the getters derive its id and a label.
 */
package com.norvirix.yiyudevice.data

data class DeviceDeployment(
    val deviceId: String = "",
    val pondId: String = "",
    val cellIndex: Int = 0,
    val permission: String? = null,
    val deviceAlias: String? = null,
    val scheduleEnabled: Int? = null,
    val isOwner: Boolean? = null
) {
    val id: String get() = deviceId
    /**
     * An id shorter than four characters is returned whole.
     */
    val shortId: String get() = deviceId.takeLast(4)
    /**
     * A null or empty alias falls back to the short id; for example, an id ending in "A1B2" gives
     * "智能开关 (A1B2)".
     */
    val displayName: String get() = if (!deviceAlias.isNullOrEmpty()) deviceAlias else "智能开关 ($shortId)"
}
