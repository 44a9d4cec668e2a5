/*
 * Holds one UiState in a MutableStateFlow and changes it only by writing modified copies. Where
 * deployments come from depends on whether a user is set: with no user they are read by
 * readAnonymousDeployments, and with a user they come from YiYuApi. When the server list is empty,
 * the local anonymous ones can be imported instead. refreshDeployments reloads the list, then
 * fetches schedule flags for the rows that lack one. addDevice checks the id and the slot against
 * the current state before saving the device locally or on the server.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class AppViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())

    private suspend fun loadDeploymentsInternal(importAnonymousIfNeeded: Boolean = false) {
        if (_state.value.user == null) {
            _state.value = _state.value.copy(deployments = readAnonymousDeployments())
            return
        }
        try {
            val remote = YiYuApi.devices().rows.orEmpty()
            val local = readAnonymousDeployments()
            // 服务器没有记录而本地有匿名部署时，把本地部署导入到账号
            val rows = if (importAnonymousIfNeeded && remote.isEmpty() && local.isNotEmpty()) {
                // The rows returned by the import call replace the empty server list in state.
                YiYuApi.importDeployments(local.map { YiYuApi.DeploymentBody(it.deviceId, it.pondId, it.cellIndex) }).rows.orEmpty()
            } else {
                remote
            }
            _state.value = _state.value.copy(deployments = rows)
        } catch (e: Exception) {
            // On failure the previous deployments stay in state, and the exception is passed to
            // report, not rethrown.
            report(e)
        }
    }

    suspend fun refreshDeployments() {
        loadDeploymentsInternal()
        // The user id is captured so each later write can check that the same user is still set
        // after its request returns.
        val userId = _state.value.user?.id ?: return
        // 只为 scheduleEnabled 未知的设备补拉定时状态,已知的直接信任列表接口
        // (N+1 -> 并发 4)
        val missing = _state.value.deployments
            .filter { it.scheduleEnabled == null }
            .map { it.deviceId }
            .distinct()
        if (missing.isEmpty()) return
        val sem = Semaphore(4)
        coroutineScope {
            missing.map { deviceId ->
                async {
                    sem.withPermit {
                        // runCatching keeps one failed device request from cancelling the other
                        // requests inside coroutineScope.
                        runCatching {
                            val dto = YiYuApi.device(deviceId)
                            if (dto != null) {
                                updateLocalDeployment(deviceId) { it.copy(scheduleEnabled = dto.scheduleEnabled) }
                                if (_state.value.user?.id == userId) persistDeployment(deviceId)
                            }
                        }
                    }
                }
            }.awaitAll()
        }
    }

    suspend fun addDevice(rawDeviceId: String, pondId: String, cellIndex: Int): Boolean {
        // Non-digits are dropped before the length check, so "1234-5678" passes as "12345678" but
        // "123 456" fails with six digits.
        val cleanId = rawDeviceId.filter { it.isDigit() }
        if (cleanId.length != 8) {
            _state.value = _state.value.copy(message = "设备编号必须是8位数字")
            return false
        }
        if (_state.value.deployments.any { it.deviceId == cleanId }) {
            _state.value = _state.value.copy(message = "这个设备已经添加")
            return false
        }
        // A slot is the pair of pondId and cellIndex, so the same cellIndex may be reused in
        // another pond.
        if (_state.value.deployments.any { it.pondId == pondId && it.cellIndex == cellIndex }) {
            _state.value = _state.value.copy(message = "这个格位已经被占用")
            return false
        }
        val targetPond = _state.value.ponds.firstOrNull { it.id == pondId }
        // If the pond is not found in state, the range check is skipped.
        if (targetPond != null && cellIndex > targetPond.maxCellIndex) {
            _state.value = _state.value.copy(message = "该鱼塘当前为 ${targetPond.rowCount} 行，最多 ${targetPond.cellCount} 个格位")
            return false
        }
        if (_state.value.user == null) {
            val next = _state.value.deployments + DeviceDeployment(cleanId, pondId, cellIndex, "owner")
            _state.value = _state.value.copy(deployments = next)
            saveAnonymousDeployments(next)
            refreshStatuses()
            return true
        }
        return try {
            YiYuApi.addDevice(cleanId, pondId, cellIndex)
            // The list is reloaded from the server rather than appended to locally, so state
            // matches what the server stored.
            loadDeploymentsInternal()
            refreshStatuses()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }
}
