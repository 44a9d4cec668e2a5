/*
 * Holds the app's UI state in one state flow and runs the account operations that change it:
 * editing the nickname, deleting the account, logging out and loading farms. Each operation calls
 * YiYuApi first and only then writes a copied UiState into _state, so collectors see one whole
 * snapshot per step. Account removal and logout share a teardown: clear the activity paging
 * fields, cancel the activity load job, advance the request generation and reset the state to
 * defaults. Farm loading depends on the current user.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.ActivitySummary
import com.norvirix.yiyudevice.data.AlarmCounts
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.PushTokenStore
import com.norvirix.yiyudevice.data.YiYuApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    internal companion object

    /**
     * Activity paging fields, cleared on account removal and logout so the next session starts
     * without the old cursor or cache key.
     */
    private var activityLoadJob: Job? = null
    private var activityNextCursor: String? = null
    /**
     * Incremented on teardown together with cancelling activityLoadJob, so a request begun before
     * the teardown can be told apart from later ones.
     */
    private var activityRequestGeneration = 0
    private var lastSuccessfulStatusRefreshAtMs: Long? = null
    private var visibleActivityCacheKey: String? = null

    private val _state = MutableStateFlow(UiState())
    suspend fun updateNickname(rawName: String, onError: (String) -> Unit): Boolean {
        val nickname = rawName.trim()
        // Length is counted in code points, so a character outside the BMP such as an emoji counts
        // once: "ab😀" gives 3, not 4.
        if (nickname.isEmpty() || nickname.codePointCount(0, nickname.length) > 64) {
            onError(if (nickname.isEmpty()) "请输入昵称" else "昵称不能超过64个字符")
            return false
        }
        // Cancellation and throwables that are not Exceptions are rethrown; other failures reach
        // onError with their message, or a fixed fallback text when the message is blank.
        return runCatching {
            // A response without a user becomes a failure, so _state is only updated with a real
            // user object.
            val user = YiYuApi.updateNickname(nickname).user
                ?: error("服务器未返回更新后的账户信息")
            _state.value = _state.value.copy(user = user)
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                if (error is CancellationException || error !is Exception) throw error
                onError(
                    error.message
                        ?.takeIf(String::isNotBlank)
                        ?: "修改昵称失败"
                )
                false
            }
        )
    }

    suspend fun deleteAccount(password: String): Boolean {
        if (!_state.value.isAuthenticated) return false
        return runCatching {
            // Local data is wiped only after the server deletion succeeds; a failure leaves the
            // session intact and returns false.
            YiYuApi.deleteAccount(password)
            resetLocalStateAfterAccountRemoval()
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                if (error !is Exception) throw error
                report(error)
                false
            }
        )
    }

    private suspend fun resetLocalStateAfterAccountRemoval() {
        val userId = _state.value.user?.id
        if (userId != null) {
            // Drop the cached activity pages of the removed account.
            Prefs.keysWithPrefix("yiyu.native.activity.v2.$userId.").forEach(Prefs::remove)
        }
        Prefs.remove("yiyu.login.email")
        activityNextCursor = null
        visibleActivityCacheKey = null
        activityLoadJob?.cancel()
        activityRequestGeneration += 1
        lastSuccessfulStatusRefreshAtMs = null
        _state.value = _state.value.copy(
            user = null,
            devices = emptyList(),
            ponds = Pond.defaults,
            farms = listOf(Farm()),
            selectedFarmId = "farm-default",
            registry = emptyMap(),
            restrictedControlCodes = emptySet(),
            refreshing = false,
            activities = emptyList(),
            activitySummary = ActivitySummary(),
            recentLogs = emptyList(),
            activityHasMore = false,
            alarmCounts = AlarmCounts(),
            alarms = emptyList(),
            activeAlarms = emptyList(),
            alarmHistory = emptyList(),
            statusMessage = "",
            activeActivityFilter = "all",
            activityDeviceFilterCode = ""
        )
        BadgeManager.clearAllAndResetServer()
    }

    suspend fun logout() {
        PushTokenStore.unbindCurrentToken()
        // A failed server logout is only reported, so the local sign-out below always proceeds.
        try {
            YiYuApi.logout()
        } catch (error: Exception) {
            report(error)
        }
        activityNextCursor = null
        visibleActivityCacheKey = null
        activityLoadJob?.cancel()
        activityRequestGeneration += 1
        lastSuccessfulStatusRefreshAtMs = null
        // Unlike account removal, devices are refilled from readAnonymousDeployments instead of
        // being emptied.
        _state.value = _state.value.copy(
            user = null,
            devices = readAnonymousDeployments(),
            ponds = Pond.defaults,
            farms = listOf(Farm()),
            selectedFarmId = "farm-default",
            registry = emptyMap(),
            restrictedControlCodes = emptySet(),
            refreshing = false,
            activities = emptyList(),
            activitySummary = ActivitySummary(),
            recentLogs = emptyList(),
            activityHasMore = false,
            alarms = emptyList(),
            activeAlarms = emptyList(),
            alarmHistory = emptyList(),
            statusMessage = "",
            activeActivityFilter = "all",
            activityDeviceFilterCode = ""
        )
        // Runs after user has been set to null, so the refresh works against the signed-out state.
        refreshStatuses()
    }

    private suspend fun loadFarmsInternal() {
        val userId = _state.value.user?.id
        // Without a signed-in user the farm list is reset to one default farm and the server is
        // not called.
        if (userId == null) {
            _state.value = _state.value.copy(
                farms = listOf(Farm()),
                selectedFarmId = "farm-default"
            )
            return
        }

        // A null or empty row list and any request failure all yield one default Farm, so loaded
        // is never empty and first() below cannot throw.
        val loaded = try {
            (YiYuApi.farms().rows ?: emptyList()).ifEmpty { listOf(Farm()) }
        } catch (error: Exception) {
            listOf(Farm())
        }
        // The selection is stored per user id. Example: stored "f2" with loaded ids f1 and f3
        // gives f1, the first loaded farm.
        val storedSelection = Prefs.string("yiyu.selectedFarm.$userId")
        // The stored farm is kept only while it is still among the loaded farms.
        val selected = storedSelection?.takeIf { selectedId ->
            loaded.any { it.id == selectedId }
        } ?: loaded.first().id
        _state.value = _state.value.copy(farms = loaded, selectedFarmId = selected)
    }
}
