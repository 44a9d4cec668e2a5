/*
 * Turns one alarm message in the fixed Chinese template into an AlarmParsedSummary through a
 * single regex match; any other text yields null, and no state is kept between calls.
 */
package com.norvirix.yiyudevice.ui.alarms

/**
 * 告警摘要——当告警原文命中"N月D日 HH:MM共有M条告警，{pond}，{list}，同时发生{type}，请及时处理。【告警序号：{ids}】"
 * 这条标准格式时，把各字段拆出来。
 *
 * 不命中时 [parse] 返回 null。
 *
 * 设计：
 * - 用 Regex 解析。
 * - Companion 提供纯函数 [parse]。
 */
internal data class AlarmParsedSummary(
    val occurredAt: String,
    val count: Int,
    val pond: String,
    val devices: List<String>,
    val alarmType: String,
    val alarmIds: List<String>,
) {
    companion object {
        /**
         * Anchored at both ends, so the whole text must match; group 5 is lazy and ends at the
         * earliest '，同时发生' that still lets the rest match.
         */
        private val PATTERN = Regex(
            "^\\s*(\\d{1,2}月\\d{1,2}日)\\s*(\\d{1,2}:\\d{2})共有(\\d+)条告警，([^，]+)，(.+?)，同时发生([^，。]+)，请及时处理。?\\s*【告警序号[：:]\\s*([^】]+)】\\s*\$"
        )

        /**
         * 把告警原文解析成结构化摘要。格式不命中返回 null。
         */
        fun parse(text: String): AlarmParsedSummary? {
            val m = PATTERN.find(text) ?: return null
            val v = m.groupValues
            val devices = v[5].split('、', '，', ',').map { it.trim() }.filter { it.isNotEmpty() }
            val ids = v.getOrNull(7).orEmpty()
                .split('、', '，', ',', ' ')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            return AlarmParsedSummary(
                occurredAt = "${v[1]} ${v[2]}",
                count = v[3].toIntOrNull() ?: 1,
                pond = v[4],
                devices = devices,
                alarmType = v[6],
                alarmIds = ids,
            )
        }
    }
}
