/*
 * Pairs a job id with a device and derives a key and a display label from them.
 */
package com.norvirix.yiyudevice.data

data class AlarmBatchItem(
    val jobId: Int = 0,
    val deviceId: String? = null,
    val deviceName: String? = null
) {
    /**
     * jobId 7 with a null deviceId yields "7-".
     */
    val id: String get() = "$jobId-${deviceId.orEmpty()}"

    // Label built from the device name plus the last four characters of the device id
    val displayText: String get() {
        val raw = deviceName?.trim().orEmpty()
        val suffix = deviceId.orEmpty().takeLast(4)
        val grouped = GROUP_PATTERN.find(raw)
        if (grouped != null) {
            val pen = grouped.groupValues[1]
            // An empty remainder after the slot prefix falls back to 设备.
            val slot = grouped.groupValues[2].trim().ifEmpty { "设备" }
            return "第${pen}个格仔 · $slot（$suffix）"
        }
        // Blank names and names like 设备12 or 设备编号12 become 设备, so 设备3 with id ABC12345 shows
        // 设备（2345）.
        val name = raw.takeIf { it.isNotEmpty() && !GENERIC_PATTERN.matches(it) } ?: "设备"
        return "$name（$suffix）"
    }

    private companion object {
        val GROUP_PATTERN = Regex("^第\\s*(\\d+)\\s*个格仔[，,]?\\s*(.*)$")
        val GENERIC_PATTERN = Regex("^设备(?:编号)?\\d+$")
    }
}
