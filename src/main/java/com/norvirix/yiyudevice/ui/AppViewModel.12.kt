/*
 * Keeps all screen state in one MutableStateFlow of UiState and changes it only by replacing it
 * with a copy. Network calls through YiYuApi are suspend functions: they set a loading or saving
 * flag, clear it on success or failure, and pass failures to report, which sets an errorMessage
 * that the UI later clears with consumeError. Anonymous deployments, pond rows, ponds and a pond
 * sequence number are stored in Prefs under separate keys, as Gson JSON or a long. A stored value
 * that cannot be read comes back as empty or as a default.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.ApiException
import com.norvirix.yiyudevice.data.AppTab
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.ScheduleAction
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

class AppViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    // Preference keys for locally stored anonymous data.
    private val anonymousStorageKey: String
    private val anonymousPondRowsKey: String
    private val anonymousPondsKey: String
    private val anonymousPondSeqKey: String


    /**
     * Returns early when nothing is pending, or when the id is already in activity or
     * injectedActivity. Otherwise it fetches up to 20 rows of the current category around the id
     * and takes the matching row, or the first row if none matches.
     */
    suspend fun resolvePendingActivityFocus() {
        val id = _state.value.pendingActivityFocusId ?: return
        val known = _state.value.activity.any { it.id == id }
        if (known || _state.value.injectedActivity?.id == id) return
        try {
            val rows = YiYuApi.activity(_state.value.activityCategory, 20, focusId = id).rows
            val target = rows?.firstOrNull { it.id == id } ?: rows?.firstOrNull() ?: return
            // The id is checked again after the suspended call, because clearActivityFocus or a
            // newer focus may have replaced it in the meantime, and a stale result is dropped.
            if (_state.value.pendingActivityFocusId != id) return
            val alreadyLoaded = _state.value.activity.any { it.id == target.id }
            // The target is put at the front only when it is not already loaded, so the list never
            // holds it twice.
            _state.value = _state.value.copy(
                injectedActivity = target,
                activity = if (alreadyLoaded) _state.value.activity else listOf(target) + _state.value.activity
            )
        } catch (e: Exception) {
            // The focus stays unresolved.
        }
    }

    fun clearActivityFocus() {
        // Only the pending id is cleared, and injectedActivity is left as it is.
        _state.value = _state.value.copy(pendingActivityFocusId = null)
    }

    // Select the tab.
    fun selectTab(tab: AppTab) {
        _state.value = _state.value.copy(tab = tab)
    }

    fun consumeError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    private fun readAnonymousDeployments(): List<DeviceDeployment> {
        // A missing key gives an empty list, and malformed JSON is caught and also gives an empty
        // list.
        val raw = Prefs.string(anonymousStorageKey) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<DeviceDeployment>>() {}.type
            ApiClient.gson.fromJson<List<DeviceDeployment>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveAnonymousDeployments(items: List<DeviceDeployment>) {
        Prefs.setString(anonymousStorageKey, ApiClient.gson.toJson(items))
    }

    private fun readAnonymousPondRows(): Map<String, Int> {
        val raw = Prefs.string(anonymousPondRowsKey) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            ApiClient.gson.fromJson<Map<String, Int>>(raw, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun saveAnonymousPondRows(items: Map<String, Int>) {
        Prefs.setString(anonymousPondRowsKey, ApiClient.gson.toJson(items))
    }

    private fun readAnonymousPonds(): List<Pond> {
        Prefs.string(anonymousPondsKey)?.let { raw ->
            try {
                val type = object : TypeToken<List<Pond>>() {}.type
                val saved = ApiClient.gson.fromJson<List<Pond>>(raw, type) ?: emptyList()
                // A saved pond list is used only when it is not empty, and it is ordered by row.
                if (saved.isNotEmpty()) return saved.sortedBy { it.row }
            } catch (e: Exception) {
                // Fall back to the default ponds.
            }
        }
        // Otherwise the default ponds are returned, with saved rows overriding theirs: a default
        // pond whose id maps to 3 gets row 3, and ponds with no saved row keep their own.
        val rows = readAnonymousPondRows()
        return Pond.defaults.map { pond -> rows[pond.id]?.let { pond.copy(row = it) } ?: pond }
    }

    private fun saveAnonymousPonds(items: List<Pond>) {
        Prefs.setString(anonymousPondsKey, ApiClient.gson.toJson(items))
    }

    private fun anonymousPondSeq(): Int {
        // The value is stored as a long, read as 5 when nothing is stored, and narrowed to Int.
        return Prefs.long(anonymousPondSeqKey, 5L).toInt()
    }

    private fun setAnonymousPondSeq(value: Int) {
        Prefs.setLong(anonymousPondSeqKey, value.toLong())
    }

    private fun update(transform: (UiState) -> UiState) {
        _state.value = transform(_state.value)
    }

    /**
     * Cancellation returns without setting any message. ApiException uses its own message, and any
     * other error falls back to its message or a fixed text.
     */
    private fun report(error: Throwable) {
        val message = when (error) {
            is ApiException -> error.message
            is CancellationException -> return
            else -> error.message ?: "操作失败"
        }
        // A null or blank message leaves errorMessage unchanged.
        if (!message.isNullOrBlank()) update { it.copy(errorMessage = message) }
    }

    /**
     * On success the schedule and events are replaced, and every deployment with this deviceId
     * gets enabled set to 1 if the returned row is enabled, or 0 otherwise, including when the row
     * is null.
     */
    suspend fun loadSchedule(deviceId: String) {
        update { it.copy(isScheduleLoading = true) }
        try {
            val result = YiYuApi.schedule(deviceId)
            update {
                it.copy(
                    isScheduleLoading = false,
                    schedule = result.row,
                    events = result.events.orEmpty(),
                    deployments = it.deployments.map { item ->
                        if (item.deviceId == deviceId) item.copy(enabled = if (result.row?.isEnabled() == true) 1 else 0) else item
                    }
                )
            }
        } catch (error: Exception) {
            // The loading flag is cleared before report, so it is reset even when cancellation
            // produces no message.
            update { it.copy(isScheduleLoading = false) }
            report(error)
        }
    }

    suspend fun saveSchedule(deviceId: String, enabled: Boolean, actions: List<ScheduleAction>): Boolean {
        update { it.copy(isScheduleSaving = true) }
        return try {
            // The revision sent is the one from the schedule held when the call starts. On
            // success, events keep whatever loadSchedule last set.
            val result = YiYuApi.saveSchedule(deviceId, enabled, actions, _state.value.schedule?.revision.orEmpty())
            update {
                it.copy(
                    isScheduleSaving = false,
                    schedule = result.row,
                    deployments = it.deployments.map { item ->
                        if (item.deviceId == deviceId) item.copy(enabled = if (result.row?.isEnabled() == true) 1 else 0) else item
                    }
                )
            }
            // The Boolean result tells the caller whether the save succeeded, since failures are
            // only shown through errorMessage.
            true
        } catch (error: Exception) {
            update { it.copy(isScheduleSaving = false) }
            report(error)
            false
        }
    }

}
