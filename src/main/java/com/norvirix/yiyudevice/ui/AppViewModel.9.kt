/*
 * Holds the screen's state in a state flow and keeps a snapshot of device statuses that stays
 * valid for eight hours after the last successful refresh. Statuses are fetched in batches of at
 * most 100 ids and merged. Each successful fetch also records the devices' current readings into a
 * short rolling history. Toggling a device sends a switch command, polls until the device confirms
 * it, then refreshes statuses. A per-device set blocks overlapping toggles.
 */
package com.norvirix.yiyudevice.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.ApiException
import com.norvirix.yiyudevice.data.CurrentSample
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())

    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
     */
    private val statusSnapshotLifetimeMs = 8L * 60L * 60L * 1000L
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not move the expiry; null means no
     * successful refresh is on record.
     */
    private var lastSuccessfulStatusRefreshAtMs: Long? = null

    suspend fun refreshStatuses() {
        // Clears a stale snapshot before the request, so it is not shown while the fetch runs.
        expireStatusSnapshotIfNeeded()
        // Distinct, sorted ids give stable batches; for example, 250 ids are fetched as 100, 100
        // and 50.
        val ids = _state.value.deployments.map { it.deviceId }.distinct().sorted()
        if (ids.isEmpty()) {
            lastSuccessfulStatusRefreshAtMs = null
            _state.value = _state.value.copy(
                statusByDevice = emptyMap(),
                statusLoadedDeviceIds = emptySet(),
                statusSnapshotExpired = false,
                currentHistory = emptyMap(),
            )
            return
        }
        try {
            val merged = LinkedHashMap<String, DeviceStatus>()
            ids.chunked(100).forEach { part ->
                YiYuApi.deviceStatuses(part).rows.orEmpty().forEach { merged[it.deviceId] = it }
            }
            lastSuccessfulStatusRefreshAtMs = SystemClock.elapsedRealtime()
            _state.value = _state.value.copy(
                statusByDevice = merged,
                statusLoadedDeviceIds = ids.toSet(),
                statusSnapshotExpired = false,
                currentHistory = recordCurrentSamples(merged),
            )
        } catch (error: Exception) {
            // A failed fetch keeps the previous snapshot until its eight-hour lifetime runs out.
            expireStatusSnapshotIfNeeded()
        }
    }

    private fun expireStatusSnapshotIfNeeded() {
        // With no deployments there is nothing to expire; refreshStatuses clears that case itself.
        if (_state.value.deployments.isEmpty()) return
        val refreshedAt = lastSuccessfulStatusRefreshAtMs
        if (refreshedAt != null && SystemClock.elapsedRealtime() - refreshedAt < statusSnapshotLifetimeMs) return
        _state.value = _state.value.copy(
            statusByDevice = emptyMap(),
            statusLoadedDeviceIds = emptySet(),
            statusSnapshotExpired = true,
        )
    }

    // Keeps the last five minutes of samples, at most 60 per device; a sample taken
    // within two seconds of the previous one replaces it.
    private fun recordCurrentSamples(merged: Map<String, DeviceStatus>): Map<String, List<CurrentSample>> {
        val now = System.currentTimeMillis()
        val cutoff = now - 300_000L
        val base = _state.value.currentHistory.toMutableMap()
        merged.forEach { (deviceId, status) ->
            val sample = CurrentSample(
                t = now,
                ia = status.ia ?: 0.0,
                ib = status.ib ?: 0.0,
                ic = status.ic ?: 0.0,
            )
            val existing = base[deviceId].orEmpty()
            // If the previous sample is at 10,000 ms, a sample at 11,500 replaces it, while one at
            // 12,000 is appended because the gap is not under 2,000.
            val next = if (existing.isNotEmpty() && now - existing.last().t < 2_000L) {
                existing.dropLast(1) + sample
            } else {
                existing + sample
            }
            base[deviceId] = next.filter { it.t >= cutoff }.takeLast(60)
        }
        // Drops the histories of devices missing from the latest response.
        base.keys.retainAll(merged.keys)
        return base
    }

    suspend fun toggle(deployment: DeviceDeployment) {
        val deviceId = deployment.deviceId
        // Ignores a second toggle while one for the same device is still running.
        if (deviceId in _state.value.controllingDeviceIds) return
        // An unknown status counts as off, so the target becomes 1.
        val target = if (_state.value.statusOf(deployment)?.isOn == true) 0 else 1
        _state.value = _state.value.copy(controllingDeviceIds = _state.value.controllingDeviceIds + deviceId)
        try {
            val msgid = YiYuApi.switchDevice(deviceId, target).payload?.msgid
                ?: throw ApiException(500, "服务器未返回命令编号")
            pollSwitch(deviceId, msgid)
            refreshStatuses()
        } catch (error: Exception) {
            report(error)
        } finally {
            // Runs on success, failure and cancellation, so the device never stays locked.
            _state.value = _state.value.copy(controllingDeviceIds = _state.value.controllingDeviceIds - deviceId)
        }
    }

    // Polls the command once a second, up to ten times, until the device confirms it.
    private suspend fun pollSwitch(deviceId: String, msgid: String) {
        repeat(10) {
            delay(1_000)
            val status = YiYuApi.switchCommand(deviceId, msgid).row?.status
            // Any other status, including null, keeps the polling going.
            if (status == "confirmed") return
            if (status == "timeout") throw ApiException(408, "设备执行超时")
        }
        throw ApiException(408, "尚未收到设备确认，请刷新后检查")
    }
}
