/*
 * Keeps the app's UI state in a StateFlow and fills it from server calls. bootstrap loads the
 * user, farms, ponds, deployments and statuses once, then starts a loop that keeps statuses fresh.
 * If any bootstrap call throws, the user is cleared and deployments come from local anonymous
 * storage instead. Unread badge ids are exposed straight from BadgeManager rather than held in
 * UiState.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.data.PushTokenStore
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    val unreadIds: StateFlow<Set<String>> = BadgeManager.unreadIds
    private var pollJob: Job? = null
    private var activityLoadJob: Job? = null
    private var activityRequestGeneration = 0
    private var activityNextCursor: String? = null
    private var visibleActivityCacheKey: String? = null
    private var lastSuccessfulStatusRefreshAtMs: Long? = null

    private val anonymousStorageKey = "yiyu.native.anonymous.deployments.v1"
    private val anonymousPondRowsKey = "yiyu.native.anonymous.pondRows.v1"
    private val anonymousPondsKey = "yiyu.native.anonymous.ponds.v1"
    private val anonymousPondSeqKey = "yiyu.native.anonymous.pondSeq.v1"

    private val activityCacheLifetimeMs = 300_000L
    private val statusSnapshotLifetimeMs = 60_000L

    init {
        BadgeManager.loadPersistedUnread()
    }

    fun bootstrap() {
        // pollJob is set only once polling starts, so this check stops repeat runs after the first
        // bootstrap has finished.
        if (pollJob != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isBusy = true)
            try {
                val me = YiYuApi.me()
                _state.value = _state.value.copy(
                    user = if (me.authenticated) me.user else null,
                )
                loadFarmsInternal()
                loadPondsInternal()
                loadDeploymentsInternal(importAnonymousIfNeeded = false)
                refreshStatuses()
                // The alarm contact is loaded only when me() reported an authenticated user.
                if (_state.value.user != null) loadAlarmContact()
                PushTokenStore.syncIfPossible(requestIfNeeded = true)
                BadgeManager.syncBadgeFromServer(isAuthenticated = _state.value.isAuthenticated)
            } catch (err: Exception) {
                // Fall back to the locally stored anonymous deployments.
                _state.value = _state.value.copy(
                    user = null,
                    deployments = readAnonymousDeployments(),
                )
                report(err)
            } finally {
                // Clearing isBusy in finally resets it after both success and the fallback path.
                _state.value = _state.value.copy(isBusy = false)
            }
            // This sits outside the try, so polling also starts after a failed bootstrap.
            startStatusPolling()
        }
    }

    private fun startStatusPolling() {
        if (pollJob != null) return
        // The loop ends only when viewModelScope is cancelled, and it delays first, so the first
        // refresh comes 15 seconds after start.
        pollJob = viewModelScope.launch {
            var pollRound = 0
            while (true) {
                delay(STATUS_POLL_INTERVAL_MS)
                // The access scope is refreshed on every second round only.
                if (++pollRound % 2 == 0) refreshAccessScope()
                refreshStatuses()
            }
        }
    }

    companion object {
        const val ACTIVITY_PAGE_SIZE = 20
        const val STATUS_POLL_INTERVAL_MS = 15_000L
        const val SWITCH_COMMAND_POLL_MS = 1_000L
    }
}
