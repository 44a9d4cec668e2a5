/*
 * Keeps the app's UI state in one MutableStateFlow and updates it from suspend loaders that call
 * YiYuApi for alarm data and activity logs. Each loader reads the current state, copies it with
 * changed fields and writes it back. The focus methods reset paging and the list, switch to the
 * logs tab, set filters, call loadActivity, then patch the device list. The cursor and cache key
 * are fields shared with the Prefs JSON cache.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.ActivityCacheSnapshot
import com.norvirix.yiyudevice.data.ActivitySummary
import com.norvirix.yiyudevice.data.AlarmCounts
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.AppTab
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {

    /**
     * Each write replaces the whole UiState with a copy of the value read just before it, so reads
     * and writes should stay next to each other.
     */
    internal val _state = MutableStateFlow(UiState())

    /**
     * Both focus methods set this to null before a forced reload, and it is saved with each cache
     * snapshot.
     */
    private var activityNextCursor: String? = null
    /**
     * While this is null, saveCurrentActivityCache returns without writing.
     */
    private var visibleActivityCacheKey: String? = null

    private fun readActivityCache(key: String): ActivityCacheSnapshot? {
        // A missing key and JSON that fails to parse both give null, so a corrupt cache is treated
        // as no cache.
        val raw = Prefs.string(key) ?: return null
        return try {
            ApiClient.gson.fromJson(raw, ActivityCacheSnapshot::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun saveCurrentActivityCache() {
        val key = visibleActivityCacheKey ?: return
        val snapshot = _state.value
        Prefs.setString(key, ApiClient.gson.toJson(ActivityCacheSnapshot(
            rows = snapshot.activity,
            summary = snapshot.activitySummary,
            deviceIds = snapshot.activityDevices,
            nextCursor = activityNextCursor,
            cachedAt = System.currentTimeMillis()
        )))
    }

    suspend fun loadAlarms() {
        // With no signed-in user, no request is made and the state is unchanged.
        if (_state.value.user == null) return
        try {
            val response = YiYuApi.alarmCalls()
            // Null parts of the response become empty values. For example, jobs = null gives
            // alarmJobs = emptyList().
            _state.value = _state.value.copy(
                alarmCounts = response.counts ?: AlarmCounts(),
                alarmJobs = response.jobs ?: emptyList(),
                alarmRecords = response.records ?: emptyList(),
                alarmBatchItems = response.batchItems ?: emptyList(),
                alarmPhone = response.phone.orEmpty()
            )
        } catch (e: Exception) {
            report(e)
        }
    }

    suspend fun loadAlarmContact() {
        if (_state.value.user == null) return
        try {
            val response = YiYuApi.alarmContact()
            _state.value = _state.value.copy(alarmPhone = response.phone.orEmpty())
        } catch (e: Exception) {
            // Failures are ignored; the alarm phone keeps its previous value.
        }
    }

    /**
     * Sends the trimmed number and stores the phone the server returns, not the input. Any failure
     * is reported and gives false.
     */
    suspend fun saveAlarmPhone(phone: String): Boolean = try {
        val response = YiYuApi.updateAlarmContact(phone.trim())
        _state.value = _state.value.copy(alarmPhone = response.phone.orEmpty())
        true
    } catch (e: Exception) {
        report(e)
        false
    }

    suspend fun focusDeviceActivity(deviceId: String) {
        // The flag is set before the try, so the finally clears it even when loading throws.
        _state.value = _state.value.copy(activityFocusing = true)
        try {
            activityNextCursor = null
            val activityDevices = _state.value.activityDevices
            // A missing device is prepended: devices [a, b] focused on c become [c, a, b]. An
            // empty id leaves the list unchanged.
            _state.value = _state.value.copy(
                tab = AppTab.LOGS,
                activity = emptyList(),
                activitySummary = ActivitySummary(),
                activityDevices = if (deviceId.isNotEmpty() && !activityDevices.contains(deviceId)) listOf(deviceId) + activityDevices else activityDevices,
                activityLoadingMore = false,
                activityCategory = "alert",
                activityDeviceFilter = deviceId
            )
            loadActivity(force = true)
            // Loading may replace the device list; keep the focused device in it.
            val loadedDevices = _state.value.activityDevices
            if (deviceId.isNotEmpty() && !loadedDevices.contains(deviceId)) {
                _state.value = _state.value.copy(activityDevices = listOf(deviceId) + loadedDevices)
            }
        } finally {
            _state.value = _state.value.copy(activityFocusing = false)
        }
    }

    suspend fun focusActivity(eventId: String?, deviceId: String?) {
        _state.value = _state.value.copy(activityFocusedEventId = null, activityFocusing = true)
        try {
            activityNextCursor = null
            // A null device id becomes empty, so no device is prepended and no device filter is
            // set.
            val focusedDevice = deviceId ?: ""
            val activityDevices = _state.value.activityDevices
            val current = _state.value
            // The counter grows on every call, so repeated focus on the same event still gives a
            // new state.
            _state.value = current.copy(
                tab = AppTab.LOGS,
                activity = emptyList(),
                activitySummary = ActivitySummary(),
                activityDevices = if (focusedDevice.isNotEmpty() && !activityDevices.contains(focusedDevice)) listOf(focusedDevice) + activityDevices else activityDevices,
                activityLoadingMore = false,
                activityCategory = "all",
                activityDeviceFilter = focusedDevice,
                activityPendingEventId = eventId,
                activityFocusTrigger = current.activityFocusTrigger + 1
            )
            loadActivity(force = true)
            // Loading may replace the device list; keep the focused device in it.
            val loadedDevices = _state.value.activityDevices
            if (focusedDevice.isNotEmpty() && !loadedDevices.contains(focusedDevice)) {
                _state.value = _state.value.copy(activityDevices = listOf(focusedDevice) + loadedDevices)
            }
            resolvePendingActivityFocus()
            // If loadActivity throws, this line is skipped, but the finally still clears the flag.
            BadgeManager.syncBadgeFromServer(_state.value.isAuthenticated)
        } finally {
            _state.value = _state.value.copy(activityFocusing = false)
        }
    }

}
