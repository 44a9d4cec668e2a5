/*
 * Keeps the app's UI state in one MutableStateFlow and updates it from YiYuApi calls for farms,
 * ponds and devices. Refreshing the access scope reloads all three lists and trims per-device
 * statuses, queried ids and history to the devices still returned. If a visible farm vanished, it
 * also clears this user's cached activity keys in Prefs and the activity cursor, then reloads
 * activity. Create and rename replace the farm list with the server's rows and return false after
 * reporting any error.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    /**
     * Both reset to null whenever farm access changes.
     */
    private var activityNextCursor: String? = null
    private var visibleActivityCacheKey: String? = null
    private val _state = MutableStateFlow(UiState())
    private suspend fun refreshAccessScope() {
        val requestUser = _state.value.user ?: return
        val requestUserId = requestUser.id
        try {
            val farms = YiYuApi.farms().rows.orEmpty()
            val ponds = YiYuApi.ponds().rows.orEmpty().sortedBy { it.id }
            val devices = YiYuApi.devices().rows.orEmpty()
            // Re-reads the user after the network calls, so a logout or user switch during them
            // discards the results.
            val current = _state.value.user ?: return
            if (current.id != requestUserId || farms.isEmpty()) return
            // True only when a farm shown before is missing now; new farms alone don't count.
            // Example: visible {A, B}, fetched {A, C} gives true because B is gone.
            val accessChanged = _state.value.farms.orEmpty().any { visibleFarm -> farms.none { farm -> farm.id == visibleFarm.id } }
            if (accessChanged) {
                Prefs.keysWithPrefix("yiyu.native.activity.v2.${requestUserId}.").forEach(Prefs::remove)
                activityNextCursor = null
                visibleActivityCacheKey = null
            }
            // Keeps the current selection if it still exists, otherwise falls back to the first
            // fetched farm.
            val selectedFarmId = _state.value.selectedFarmId.takeIf { id -> farms.any { it.id == id } } ?: farms.first().id
            val activeDeviceIds = devices.map { it.deviceId }.toSet()
            _state.value = _state.value.copy(
                farms = farms,
                allPonds = ponds,
                devices = devices,
                selectedFarmId = selectedFarmId,
                statuses = _state.value.statuses.filterKeys { id -> id in activeDeviceIds },
                queriedStatusDeviceIds = _state.value.queriedStatusDeviceIds.intersect(activeDeviceIds),
                currentHistory = _state.value.currentHistory.filterKeys { id -> id in activeDeviceIds },
                activity = if (accessChanged) emptyList() else _state.value.activity,
                activityDevices = if (accessChanged) emptyList() else _state.value.activityDevices
            )
            // Runs after the state update, so activity lists are already empty.
            if (accessChanged) loadActivity(true)
        } catch (error: Exception) {
            // Failures leave the current state unchanged.
        }
    }

    fun selectFarm(farmId: String) {
        val farms = _state.value.farms.orEmpty()
        // Ignores ids outside the loaded list; the choice is saved per user only while someone is
        // logged in.
        if (farms.none { it.id == farmId }) return
        _state.value.user?.id?.let { userId -> Prefs.setString("yiyu.selectedFarm.$userId", farmId) }
        _state.value = _state.value.copy(
            selectedFarmId = farmId
        )
    }

    suspend fun createFarm(name: String): Boolean {
        return try {
            if (_state.value.user == null) throw IllegalStateException("请先登录后管理养殖场")
            val response = YiYuApi.createFarm(name.trim())
            _state.value = _state.value.copy(
                farms = response.rows.orEmpty()
            )
            // Runs after the farm list is replaced, so the new id passes selectFarm's membership
            // check.
            response.farmId?.let { selectFarm(it) }
            true
        } catch (error: Exception) {
            report(error)
            false
        }
    }

    suspend fun renameFarm(farm: Farm, name: String): Boolean {
        return try {
            if (_state.value.user == null) throw IllegalStateException("请先登录后管理养殖场")
            val rows = YiYuApi.renameFarm(farm.id, name.trim()).rows.orEmpty()
            _state.value = _state.value.copy(farms = rows)
            true
        } catch (error: Exception) {
            report(error)
            false
        }
    }

}
