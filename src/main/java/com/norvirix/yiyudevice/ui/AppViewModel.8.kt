package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.YiYuApi
import java.text.Normalizer
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the app's UI state and applies device edits to it, sending each change to YiYuApi for
 * signed-in users and keeping anonymous users' changes local through saveAnonymousDeployments.
 */
class AppViewModel : ViewModel() {
    /**
     * Every method reads this single UiState and replaces it whole through copy.
     */
    private val _state = MutableStateFlow(UiState())

    suspend fun moveDeviceCell(deployment: DeviceDeployment, targetCellIndex: Int): Boolean {
        val current = _state.value
        val pond = current.ponds.firstOrNull { it.id == deployment.pondId }
        // The target must be a valid cell index: with cellCount 6, only 0 to 5 is accepted.
        if (pond == null || targetCellIndex !in 0 until pond.cellCount) {
            _state.value = _state.value.copy(error = "目标格位不在当前鱼塘内")
            return false
        }
        if (deployment.cellIndex == targetCellIndex) return true

        // The occupant is looked up in the snapshot taken before the API call, so it reflects the
        // layout the user saw.
        val occupied = current.deployments.firstOrNull {
            it.pondId == deployment.pondId && it.cellIndex == targetCellIndex
        }
        // Signed-in moves go to the server first. On failure, deployments are reloaded so the
        // local layout matches the server again.
        if (current.user != null) {
            try {
                YiYuApi.moveDeviceCell(deployment.deviceId, deployment.pondId, targetCellIndex)
            } catch (error: Exception) {
                report(error)
                loadDeploymentsInternal()
                return false
            }
        }

        // A device already in the target cell swaps places with the moved one
        val updated = _state.value.deployments.map {
            // For example, moving device A from cell 2 to cell 4, where device B sits, gives A
            // cell 4 and B cell 2.
            when (it.deviceId) {
                deployment.deviceId -> it.copy(cellIndex = targetCellIndex)
                occupied?.deviceId -> it.copy(cellIndex = deployment.cellIndex)
                else -> it
            }
        }
        _state.value = _state.value.copy(deployments = updated)
        // Anonymous layouts are saved locally; signed-in layouts are reloaded from the server.
        if (current.user == null) saveAnonymousDeployments(updated) else loadDeploymentsInternal()
        return true
    }

    /**
     * For signed-in users the local entry and its status are removed only after the server delete
     * succeeds, so a failed delete leaves the state unchanged.
     */
    suspend fun deleteDevice(deployment: DeviceDeployment): Boolean {
        if (_state.value.user == null) {
            val updated = _state.value.deployments.filterNot { it.deviceId == deployment.deviceId }
            _state.value = _state.value.copy(
                deployments = updated,
                statuses = _state.value.statuses - deployment.deviceId
            )
            saveAnonymousDeployments(updated)
            return true
        }
        try {
            YiYuApi.deleteDevice(deployment.deviceId)
            val updated = _state.value.deployments.filterNot { it.deviceId == deployment.deviceId }
            _state.value = _state.value.copy(
                deployments = updated,
                statuses = _state.value.statuses - deployment.deviceId
            )
        } catch (error: Exception) {
            report(error)
            return false
        }
        return true
    }

    suspend fun setDeviceAlias(deviceId: String, alias: String): Boolean {
        // Anonymous users cannot set aliases; this returns false without setting an error.
        if (_state.value.user == null) return false
        val normalized = Normalizer.normalize(alias.trim(), Normalizer.Form.NFC)
        // ASCII characters count as one unit, all others as two
        val titleUnits = normalized.codePoints().toArray().sumOf { codePoint -> if (codePoint > 0x7F) 2 else 1 }
        // For example, "鱼塘A1" counts 2+2+1+1 = 6 units and passes, while six Chinese characters
        // count 12 and fail. An empty alias counts 0 units.
        if (titleUnits > 10 || normalized.any { char -> char.code < 0x20 || char.code == 0x7F }) {
            _state.value = _state.value.copy(error = "设备别名最多5个汉字或10个ASCII字符，且不能包含控制字符")
            return false
        }
        try {
            val response = YiYuApi.setDeviceAlias(deviceId, normalized)
            // Only an explicit false counts as failure; a missing ok is treated as success.
            if (response.ok == false) {
                _state.value = _state.value.copy(error = response.error ?: response.message ?: "保存设备别名失败")
                return false
            }
            // An empty alias is stored as null, which clears it in both deployments and statuses.
            val value = normalized.ifEmpty { null }
            _state.value = _state.value.copy(
                deployments = _state.value.deployments.map { if (it.deviceId == deviceId) it.copy(alias = value) else it },
                statuses = _state.value.statuses.mapValues { (id, status) ->
                    if (id == deviceId) status.copy(alias = value) else status
                }
            )
            return true
        } catch (error: Exception) {
            report(error)
            return false
        }
    }

}
