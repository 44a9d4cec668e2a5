/*
 * Keeps the app's UI state in a StateFlow and fills it from server calls. bootstrap loads the
 * user, farms, ponds, deployments and statuses once, then starts a loop that keeps statuses fresh.
 * If any bootstrap call throws, the user is cleared and deployments come from local anonymous
 * storage instead. Unread badge ids are exposed straight from BadgeManager rather than held in
 * UiState.
 */
package com.norvirix.yiyudevice.ui

import android.os.SystemClock
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvirix.yiyudevice.data.ActivityCacheSnapshot
import com.norvirix.yiyudevice.data.ActivityLog
import com.norvirix.yiyudevice.data.ActivitySummary
import com.norvirix.yiyudevice.data.AlarmBatchItem
import com.norvirix.yiyudevice.data.AlarmCounts
import com.norvirix.yiyudevice.data.AlarmDeliveryRecord
import com.norvirix.yiyudevice.data.AlarmJob
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.ApiException
import com.norvirix.yiyudevice.data.AppTab
import com.norvirix.yiyudevice.data.AppUser
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.data.CurrentCurve
import com.norvirix.yiyudevice.data.CurrentSample
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceSchedule
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.data.Farm
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.data.PondGrid
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.PushTokenStore
import com.norvirix.yiyudevice.data.ScheduleAction
import com.norvirix.yiyudevice.data.ScheduleEvent
import com.norvirix.yiyudevice.data.YiYuApi
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class AppViewModel : ViewModel() {
    /**
     * Every method reads this single UiState and replaces it whole through copy.
     * Each write replaces the whole UiState with a copy of the value read just before it, so reads
     * and writes should stay next to each other.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    val unreadIds: StateFlow<Set<String>> = BadgeManager.unreadIds
    private var pollJob: Job? = null
    /**
     * Activity paging fields, cleared on account removal and logout so the next session starts
     * without the old cursor or cache key.
     */
    private var activityLoadJob: Job? = null
    /**
     * Incremented on every loadActivity call; each request compares its captured value with this
     * to tell whether it is still the latest.
     * Incremented on teardown together with cancelling activityLoadJob, so a request begun before
     * the teardown can be told apart from later ones.
     */
    private var activityRequestGeneration = 0
    /**
     * Cursor for the next page; null means no further pages, and loadMoreActivity then returns at
     * once.
     * Both focus methods set this to null before a forced reload, and it is saved with each cache
     * snapshot.
     * It and visibleActivityCacheKey reset to null whenever farm access changes.
     */
    private var activityNextCursor: String? = null
    /**
     * Key whose data is currently shown, so a filter change restores that key's cache once before
     * any network call.
     * While this is null, saveCurrentActivityCache returns without writing.
     */
    private var visibleActivityCacheKey: String? = null
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not move the expiry; null means no
     * successful refresh is on record.
     */
    private var lastSuccessfulStatusRefreshAtMs: Long? = null

    // Preference keys for locally stored anonymous data.
    private val anonymousDeploymentsKey = "yiyu.native.anonymous.deployments.v1"
    private val anonymousPondRowsKey = "yiyu.native.anonymous.pondRows.v1"
    private val anonymousPondsKey = "yiyu.native.anonymous.ponds.v1"
    private val anonymousPondSeqKey = "yiyu.native.anonymous.pondSeq.v1"

    private val activityCacheLifetimeMs = 300_000L
    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
     */
    private val statusSnapshotLifetimeMs = 8L * 60L * 60L * 1000L

    init {
        BadgeManager.loadPersistedUnread()
    }

    fun bootstrap() {
        // pollJob is set only once polling starts, so this check stops repeat runs after the first
        // bootstrap has finished.
        if (pollJob != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isBootstrapping = true)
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
                PushTokenStore.syncIfPossible(_state.value.isAuthenticated)
                BadgeManager.syncBadgeFromServer(isAuthenticated = _state.value.isAuthenticated)
            } catch (err: Exception) {
                // Fall back to the locally stored anonymous deployments and the ponds they sit in.
                _state.value = _state.value.copy(
                    user = null,
                    deployments = readAnonymousDeployments(),
                    ponds = readAnonymousPonds(),
                )
                report(err)
            } finally {
                // Clearing isBootstrapping in finally resets it after both success and the fallback path.
                _state.value = _state.value.copy(isBootstrapping = false)
            }
            // This sits outside the try, so polling also starts after a failed bootstrap.
            startStatusPolling()
        }
    }

    /**
     * Runs on each return to the foreground after bootstrap and refreshes what bootstrap loaded:
     * the access scope (farms, ponds, deployments), statuses and, for a signed-in user, the badge.
     */
    suspend fun reload() {
        refreshAccessScope()
        refreshStatuses()
        BadgeManager.syncBadgeFromServer(_state.value.isAuthenticated)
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

    /*
     * Holds the signed-in user in a state flow and runs the two account flows that fill it. Both login
     * and register call the API, save the login identifier in Prefs, put the returned user into the
     * state, then load farms, ponds and deployments (importing anonymous ones), refresh statuses, load
     * the alarm contact and sync the push token and badge, in that order. register checks its input
     * first and reports every problem through its callback.
     */
    suspend fun login(email: String, password: String): Boolean {
        return try {
            val response = YiYuApi.login(email.trim(), password)
            Prefs.setString("yiyu.login.email", email.trim())
            _state.value = _state.value.copy(user = response.user)
            // These loads run only after user is set; if any of them throws, the method returns
            // false but the user stays in the state.
            loadFarmsInternal()
            loadPondsInternal()
            loadDeploymentsInternal(importAnonymousIfNeeded = true)
            refreshStatuses()
            loadAlarmContact()
            PushTokenStore.syncIfPossible(isAuthenticated = true)
            BadgeManager.syncBadgeFromServer(isAuthenticated = true)
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    /**
     * App 用户注册：成功后等同登录。
     * 手机号必填、邮箱选填、昵称必填。
     * 校验失败与注册失败都通过 [onError] 回调返回中文提示。
     */
    suspend fun register(
        phone: String,
        email: String,
        password: String,
        displayName: String,
        onError: (String) -> Unit,
    ): Boolean {
        val normalizedPhone = normalizeRegistrationPhone(phone)
        val emailInput = email.trim().lowercase()
        val trimmedName = displayName.trim()

        // A null from normalization means the phone is rejected.
        if (normalizedPhone == null) {
            onError("请输入有效的中国大陆手机号")
            return false
        }
        // An empty email passes and is later sent as null.
        if (emailInput.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailInput).matches()) {
            onError("邮箱格式不正确")
            return false
        }
        if (password.isEmpty()) {
            onError("请输入密码")
            return false
        }
        // Counts code points, so 64 emoji pass although their String length is 128.
        if (trimmedName.isEmpty() || trimmedName.codePointCount(0, trimmedName.length) > 64) {
            onError(if (trimmedName.isEmpty()) "请输入昵称" else "昵称不能超过64个字符")
            return false
        }

        return try {
            val response = YiYuApi.register(
                normalizedPhone,
                emailInput.ifEmpty { null },
                password,
                trimmedName,
            )
            // The normalized phone goes under the same key login uses for the email.
            Prefs.setString("yiyu.login.email", normalizedPhone)
            _state.value = _state.value.copy(user = response.user)
            loadFarmsInternal()
            loadPondsInternal()
            loadDeploymentsInternal(importAnonymousIfNeeded = true)
            refreshStatuses()
            loadAlarmContact()
            PushTokenStore.syncIfPossible(isAuthenticated = true)
            BadgeManager.syncBadgeFromServer(isAuthenticated = true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Shows the server's message when it is non-blank, else a generic one.
            onError(e.message?.takeIf { it.isNotBlank() } ?: "注册失败")
            false
        }
    }

    /*
     * Holds the app's UI state in one state flow and runs the account operations that change it:
     * editing the nickname, deleting the account, logging out and loading farms. Each operation calls
     * YiYuApi first and only then writes a copied UiState into _state, so collectors see one whole
     * snapshot per step. Account removal and logout share a teardown: clear the activity paging
     * fields, cancel the activity load job, advance the request generation and reset the state to
     * defaults. Farm loading depends on the current user.
     */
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
            deployments = emptyList(),
            ponds = readAnonymousPonds(),
            farms = listOf(Farm()),
            selectedFarmId = "farm-default",
            statuses = emptyMap(),
            queriedStatusDeviceIds = emptySet(),
            isStatusSnapshotExpired = false,
            activity = emptyList(),
            activitySummary = ActivitySummary(),
            activityDevices = emptyList(),
            hasMoreActivity = false,
            alarmCounts = AlarmCounts(),
            alarmJobs = emptyList(),
            alarmRecords = emptyList(),
            alarmBatchItems = emptyList(),
            alarmPhone = "",
            activityCategory = "all",
            activityDevice = ""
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
        // being emptied; the ponds come from the stored guest list in both.
        _state.value = _state.value.copy(
            user = null,
            deployments = readAnonymousDeployments(),
            ponds = readAnonymousPonds(),
            farms = listOf(Farm()),
            selectedFarmId = "farm-default",
            statuses = emptyMap(),
            queriedStatusDeviceIds = emptySet(),
            isStatusSnapshotExpired = false,
            activity = emptyList(),
            activitySummary = ActivitySummary(),
            activityDevices = emptyList(),
            hasMoreActivity = false,
            alarmJobs = emptyList(),
            alarmRecords = emptyList(),
            alarmBatchItems = emptyList(),
            alarmPhone = "",
            activityCategory = "all",
            activityDevice = ""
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

    /*
     * Keeps the app's UI state in one MutableStateFlow and updates it from YiYuApi calls for farms,
     * ponds and devices. Refreshing the access scope reloads all three lists and trims per-device
     * statuses, queried ids and history to the devices still returned. If a visible farm vanished, it
     * also clears this user's cached activity keys in Prefs and the activity cursor, then reloads
     * activity. Create and rename replace the farm list with the server's rows and return false after
     * reporting any error.
     */
    private suspend fun refreshAccessScope() {
        val requestUser = _state.value.user ?: return
        val requestUserId = requestUser.id
        try {
            val farms = YiYuApi.farms().rows.orEmpty()
            val ponds = YiYuApi.ponds().rows.orEmpty().sortedWith(PondSortOrderComparator())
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
                ponds = ponds,
                deployments = devices,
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

    /*
     * Keeps one UI state flow that farm and pond edits rewrite. Each edit calls the API, replaces the
     * matching list in state with the rows it returns, and turns any exception into a report and a
     * false result. When no user is signed in, pond loading and renaming skip the API and work on
     * ponds held locally.
     */
    suspend fun deleteFarm(farm: Farm): Boolean = try {
        // Throws when signed out, before any API call; the catch below turns that into a report
        // and false.
        check(_state.value.user != null) { "请先登录后管理养殖场" }
        // A null rows list counts as empty, which clears the farms in state.
        val rows = YiYuApi.deleteFarm(farm.id).rows ?: emptyList()
        _state.value = _state.value.copy(farms = rows)
        // 删除的是当前选中的养殖场时，回到默认养殖场（列表中的第一个）
        if (_state.value.selectedFarmId == farm.id) {
            selectFarm(rows.firstOrNull()?.id ?: "farm-default")
        }
        true
    } catch (e: Exception) {
        report(e)
        false
    }

    suspend fun movePond(pond: Pond, targetFarm: Farm): Boolean = try {
        check(_state.value.user != null) { "请先登录后移动鱼塘" }
        val rows = YiYuApi.movePond(pond.id, targetFarm.id).rows ?: emptyList()
        // Sorting by sortOrder keeps the same order that loading and renaming use.
        _state.value = _state.value.copy(ponds = rows.sortedWith(PondSortOrderComparator()))
        true
    } catch (e: Exception) {
        report(e)
        false
    }

    private suspend fun loadPondsInternal() {
        // 未登录时使用本地保存的鱼塘
        if (_state.value.user == null) {
            _state.value = _state.value.copy(ponds = readAnonymousPonds())
            return
        }
        val list = try {
            val rows = YiYuApi.ponds().rows ?: emptyList()
            // An empty server list falls back to Pond.defaults.
            if (rows.isEmpty()) Pond.defaults else rows.sortedWith(PondSortOrderComparator())
        } catch (e: Exception) {
            // A failure also falls back to the defaults, and unlike the other methods it is not
            // reported.
            Pond.defaults
        }
        _state.value = _state.value.copy(ponds = list)
    }

    suspend fun renamePond(pond: Pond, newName: String): Boolean {
        // For example, "  A1 " becomes "A1", while all-whitespace input becomes empty and is
        // rejected.
        val name = newName.trim()
        if (name.isEmpty()) {
            _state.value = _state.value.copy(errorMessage = "鱼塘名称不能为空")
            return false
        }
        // 未登录时只在本地改名
        if (_state.value.user == null) {
            // The local rename matches on id, but the server call below passes pondId.
            val ponds = _state.value.ponds.map { if (it.id == pond.id) it.copy(name = name) else it }
            _state.value = _state.value.copy(ponds = ponds)
            saveAnonymousPonds(ponds)
            return true
        }
        return try {
            val rows = YiYuApi.renamePond(pond.pondId, name).rows ?: emptyList()
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedWith(PondSortOrderComparator()))
            } else {
                // An empty reply triggers a full reload instead of clearing the list.
                loadPondsInternal()
            }
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    /*
     * Holds the screen's UiState in one flow and offers three suspend operations that change its pond
     * list: resize a pond's rows, add a pond and delete a pond. Each first checks rules against the
     * current state, writing a message to errorMessage and returning false on a breach. With no user, changes
     * go to local anonymous storage and are copied into state. With a user, YiYuApi is called and its
     * returned rows, sorted by sortOrder, replace the list, with loadPondsInternal() used when none
     * come back. Exceptions go to report() and yield false.
     */
    suspend fun setPondRows(pond: Pond, newRows: Int): Boolean {
        // An out-of-range count fails before any lookup, while an unchanged count succeeds with no
        // write at all.
        if (newRows !in PondGrid.MIN_ROWS..PondGrid.MAX_ROWS) {
            _state.value = _state.value.copy(errorMessage = "行数必须为 3-5 之间的整数"); return false
        }
        if (newRows == pond.rowCount) return true
        // Each row holds 3 cells; cells at or beyond this index would be dropped.
        val cellsOfNew = newRows * PondGrid.COLUMNS
        // With newRows = 4, cellsOfNew is 12, so a device at cellIndex 13 blocks the change; the
        // highest such index picks the row named in the message.
        val overflow = _state.value.deployments
            .filter { it.pondId == pond.id && it.cellIndex >= cellsOfNew }
            .maxByOrNull { it.cellIndex }
        if (overflow != null) {
            _state.value = _state.value.copy(errorMessage = "第 ${pond.rowOf(overflow.cellIndex)} 行还有设备，请先移除该行的设备")
            return false
        }
        // Anonymous resizing saves the count into the whole stored map, changes only the matching
        // pond in state and saves the pond list.
        if (_state.value.user == null) {
            val current = readAnonymousPondRows().toMutableMap()
            current[pond.id] = newRows
            saveAnonymousPondRows(current)
            _state.value = _state.value.copy(ponds = _state.value.ponds.map { if (it.id == pond.id) it.copy(cellRows = newRows) else it })
            saveAnonymousPonds(_state.value.ponds)
            return true
        }
        return try {
            val detail = YiYuApi.updatePondRows(pond.pondId, newRows)
            val rows = detail.rows ?: emptyList()
            // An empty or null row list falls back to loadPondsInternal() but still counts as
            // success.
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedWith(PondSortOrderComparator()))
                return true
            }
            loadPondsInternal()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    suspend fun addPond(): Boolean {
        // The 12-pond size cap applies only without a user; signed-in creation leaves limits to
        // the server call.
        if (_state.value.user == null && _state.value.ponds.size >= PondGrid.MAX_PONDS) {
            _state.value = _state.value.copy(errorMessage = "最多只能有 12 个鱼塘"); return false
        }
        if (_state.value.user == null) {
            val existing = _state.value.ponds
            // The number of an anonymous pond is made of all digits in its id.
            val maxNum = existing.maxOfOrNull { it.id.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 } ?: 0
            val nextNum = maxOf(maxNum, anonymousPondSeq()) + 1
            if (nextNum > PondGrid.MAX_PONDS) {
                _state.value = _state.value.copy(errorMessage = "最多只能有 12 个鱼塘"); return false
            }
            // sortOrder equal to the old list size puts the new pond last.
            val newPond = Pond(pondId = "pond-$nextNum", name = "${nextNum}号鱼塘", sortOrder = existing.size)
            val next = existing + newPond
            saveAnonymousPonds(next)
            setAnonymousPondSeq(nextNum)
            _state.value = _state.value.copy(ponds = next)
            return true
        }
        return try {
            val created = YiYuApi.createPond(_state.value.selectedFarmId)
            val rows = created.rows ?: emptyList()
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedWith(PondSortOrderComparator()))
                return true
            }
            loadPondsInternal()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    suspend fun deletePond(pond: Pond): Boolean {
        // The last remaining pond can never be deleted, signed in or not.
        if (_state.value.ponds.size <= PondGrid.MIN_PONDS) {
            _state.value = _state.value.copy(errorMessage = "至少要保留 1 个鱼塘"); return false
        }
        // Devices are matched by pond.id, while the server call below uses pond.pondId.
        val deviceCount = _state.value.deployments.count { it.pondId == pond.id }
        if (deviceCount > 0) {
            _state.value = _state.value.copy(errorMessage = "该鱼塘还有 $deviceCount 台设备，请先移除后再删除鱼塘")
            return false
        }
        if (_state.value.user == null) {
            val next = _state.value.ponds.filter { it.id != pond.id }
            saveAnonymousPonds(next)
            _state.value = _state.value.copy(ponds = next)
            return true
        }
        return try {
            val detail = YiYuApi.deletePond(pond.pondId)
            val rows = detail.rows ?: emptyList()
            if (rows.isNotEmpty()) {
                _state.value = _state.value.copy(ponds = rows.sortedWith(PondSortOrderComparator()))
                return true
            }
            loadPondsInternal()
            true
        } catch (e: Exception) {
            report(e)
            false
        }
    }

    /*
     * Holds one UiState in a MutableStateFlow and changes it only by writing modified copies. Where
     * deployments come from depends on whether a user is set: with no user they are read by
     * readAnonymousDeployments, and with a user they come from YiYuApi. When the server list is empty,
     * the local anonymous ones can be imported instead. refreshDeployments reloads the list, then
     * fetches schedule flags for the rows that lack one. addDevice checks the id and the slot against
     * the current state before saving the device locally or on the server.
     */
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
        coroutineScope { refreshDeploymentSchedules(missing, sem, this@AppViewModel, userId) }
    }

    /** The ponds header's refresh button: the device list with its schedule flags, then statuses. */
    suspend fun refreshDevices(manual: Boolean) {
        refreshDeployments()
        refreshStatuses()
    }

    suspend fun addDevice(rawDeviceId: String, pondId: String, cellIndex: Int): Boolean {
        // Non-digits are dropped before the length check, so "1234-5678" passes as "12345678" but
        // "123 456" fails with six digits.
        val cleanId = rawDeviceId.filter { it.isDigit() }
        if (cleanId.length != 8) {
            _state.value = _state.value.copy(errorMessage = "设备编号必须是8位数字")
            return false
        }
        if (_state.value.deployments.any { it.deviceId == cleanId }) {
            _state.value = _state.value.copy(errorMessage = "这个设备已经添加")
            return false
        }
        // A slot is the pair of pondId and cellIndex, so the same cellIndex may be reused in
        // another pond.
        if (_state.value.deployments.any { it.pondId == pondId && it.cellIndex == cellIndex }) {
            _state.value = _state.value.copy(errorMessage = "这个格位已经被占用")
            return false
        }
        val targetPond = _state.value.ponds.firstOrNull { it.id == pondId }
        // If the pond is not found in state, the range check is skipped.
        if (targetPond != null && cellIndex > targetPond.maxCellIndex) {
            _state.value = _state.value.copy(errorMessage = "该鱼塘当前为 ${targetPond.rowCount} 行，最多 ${targetPond.cellCount} 个格位")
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
    /*
     * Holds the app's UI state and applies device edits to it, sending each change to YiYuApi for
     * signed-in users and keeping anonymous users' changes local through saveAnonymousDeployments.
     */
    suspend fun moveDeviceCell(deployment: DeviceDeployment, targetCellIndex: Int): Boolean {
        val current = _state.value
        val pond = current.ponds.firstOrNull { it.id == deployment.pondId }
        // The target must be a valid cell index: with cellCount 6, only 0 to 5 is accepted.
        if (pond == null || targetCellIndex !in 0 until pond.cellCount) {
            _state.value = _state.value.copy(errorMessage = "目标格位不在当前鱼塘内")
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
            _state.value = _state.value.copy(errorMessage = "设备别名最多5个汉字或10个ASCII字符，且不能包含控制字符")
            return false
        }
        try {
            val response = YiYuApi.setDeviceAlias(deviceId, normalized)
            // Only an explicit false counts as failure; a missing ok is treated as success.
            if (response.ok == false) {
                _state.value = _state.value.copy(errorMessage = response.error ?: response.message ?: "保存设备别名失败")
                return false
            }
            // An empty alias is stored as null, which clears it in both deployments and statuses.
            val value = normalized.ifEmpty { null }
            _state.value = _state.value.copy(
                deployments = _state.value.deployments.map { if (it.deviceId == deviceId) it.copy(deviceAlias = value) else it },
                statuses = _state.value.statuses.mapValues { (id, status) ->
                    if (id == deviceId) status.copy(deviceAlias = value) else status
                }
            )
            return true
        } catch (error: Exception) {
            report(error)
            return false
        }
    }

    /*
     * Holds the screen's state in a state flow and keeps a snapshot of device statuses that stays
     * valid for eight hours after the last successful refresh. Statuses are fetched in batches of at
     * most 100 ids and merged. Each successful fetch also records the devices' current readings into a
     * short rolling history. Toggling a device sends a switch command, polls until the device confirms
     * it, then refreshes statuses. A per-device set blocks overlapping toggles.
     */
    suspend fun refreshStatuses() {
        // Clears a stale snapshot before the request, so it is not shown while the fetch runs.
        expireStatusSnapshotIfNeeded()
        // Distinct, sorted ids give stable batches; for example, 250 ids are fetched as 100, 100
        // and 50.
        val ids = _state.value.deployments.map { it.deviceId }.distinct().sorted()
        if (ids.isEmpty()) {
            lastSuccessfulStatusRefreshAtMs = null
            _state.value = _state.value.copy(
                statuses = emptyMap(),
                queriedStatusDeviceIds = emptySet(),
                isStatusSnapshotExpired = false,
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
                statuses = merged,
                queriedStatusDeviceIds = ids.toSet(),
                isStatusSnapshotExpired = false,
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
            statuses = emptyMap(),
            queriedStatusDeviceIds = emptySet(),
            isStatusSnapshotExpired = true,
        )
    }

    // Keeps the last five minutes of samples, at most 60 per device; a sample taken
    // within two seconds of the previous one replaces it.
    private fun recordCurrentSamples(merged: Map<String, DeviceStatus>): Map<String, List<CurrentSample>> {
        val now = System.currentTimeMillis()
        val cutoff = now - CurrentCurve.WINDOW_MS
        val base = _state.value.currentHistory.toMutableMap()
        merged.forEach { (deviceId, status) ->
            val sample = CurrentSample(
                t = now,
                a = status.ia ?: 0.0,
                b = status.ib ?: 0.0,
                c = status.ic ?: 0.0,
            )
            val existing = base[deviceId].orEmpty()
            // If the previous sample is at 10,000 ms, a sample at 11,500 replaces it, while one at
            // 12,000 is appended because the gap is not under 2,000.
            val next = if (existing.isNotEmpty() && now - existing.last().t < 2_000L) {
                existing.dropLast(1) + sample
            } else {
                existing + sample
            }
            base[deviceId] = next.filter { it.t >= cutoff }.takeLast(CurrentCurve.MAX_SAMPLES)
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
            delay(SWITCH_COMMAND_POLL_MS)
            val status = YiYuApi.switchCommand(deviceId, msgid).row?.status
            // Any other status, including null, keeps the polling going.
            if (status == "confirmed") return
            if (status == "timeout") throw ApiException(408, "设备执行超时")
        }
        throw ApiException(408, "尚未收到设备确认，请刷新后检查")
    }

    /*
     * Loads a signed-in user's activity rows, summary and device list into one state flow, and pages
     * in more rows by cursor. loadActivity first shows cached data for the current category and
     * device. It returns early if that cache is fresh enough; otherwise it fetches rows, plus metadata
     * when needed, and saves the result. loadMoreActivity appends the next page. A generation counter,
     * bumped only by loadActivity, lets both methods drop responses that arrive after a newer load
     * began. The setters change only the filter fields; rows reload only when loadActivity runs.
     */
    suspend fun loadActivity(force: Boolean) {
        if (_state.value.user == null) return
        activityLoadJob?.cancel()
        // Captured before the first suspension, so any later call makes this request's value
        // stale.
        val generation = activityRequestGeneration + 1
        activityRequestGeneration = generation
        val category = _state.value.activityCategory
        val device = _state.value.activityDevice
        val cacheKey = activityCacheKey(category, device)
        if (!force) {
            // Runs only when the filter changed: shows that key's cached rows, or clears the list,
            // so rows of another filter never stay on screen while loading.
            if (visibleActivityCacheKey != cacheKey) {
                visibleActivityCacheKey = cacheKey
                restoreActivityCache(cacheKey)
            }
            val cache = readActivityCache(cacheKey)
            // A cache younger than the lifetime ends the call with no network request; e.g. saved
            // 30 s ago with the 5 min lifetime, it is applied and returned.
            if (cache != null && System.currentTimeMillis() - cache.savedAt < activityCacheLifetimeMs) {
                applyActivityCache(cache)
                return
            }
        } else {
            // Forced reloads skip the cache lookup but still record the key as shown.
            visibleActivityCacheKey = cacheKey
        }
        _state.value = _state.value.copy(isActivityLoading = true)
        try {
            val response = YiYuApi.activity(category, ACTIVITY_PAGE_SIZE, device, "rows")
            // A newer request has started; drop this response.
            if (generation != activityRequestGeneration) return
            activityNextCursor = response.nextCursor
            _state.value = _state.value.copy(
                activity = response.rows.orEmpty(),
                hasMoreActivity = response.nextCursor != null
            )
            val responseSummary = response.summary
            val responseDevices = response.devices
            val summary: ActivitySummary
            val devices: List<String>
            // The rows response may omit the summary or devices; a second metadata request then
            // fills both, using empty defaults where it returns null.
            if (responseSummary == null || responseDevices == null) {
                val metadata = YiYuApi.activity(category, ACTIVITY_PAGE_SIZE, device, "metadata")
                // Checked again because the second request suspends again.
                if (generation != activityRequestGeneration) return
                summary = metadata.summary ?: ActivitySummary()
                devices = metadata.devices.orEmpty()
                _state.value = _state.value.copy(activitySummary = summary, activityDevices = devices)
            } else {
                summary = responseSummary
                devices = responseDevices
                _state.value = _state.value.copy(activitySummary = summary, activityDevices = devices)
            }
            // Set before saving so the stored snapshot belongs to this key.
            visibleActivityCacheKey = cacheKey
            saveCurrentActivityCache()
        } catch (exception: Exception) {
            report(exception)
        } finally {
            // Only the latest request clears the flag, so an older one finishing late cannot hide
            // the newer load's indicator.
            if (generation == activityRequestGeneration) {
                _state.value = _state.value.copy(isActivityLoading = false)
            }
        }
    }

    suspend fun loadMoreActivity() {
        val cursor = activityNextCursor ?: return
        // Never overlaps a full load or another page load.
        if (_state.value.isActivityLoading || _state.value.isActivityLoadingMore) return
        if (_state.value.user == null) return
        val generation = activityRequestGeneration
        val category = _state.value.activityCategory
        val device = _state.value.activityDevice
        _state.value = _state.value.copy(isActivityLoadingMore = true)
        try {
                val response = YiYuApi.activity(category, ACTIVITY_PAGE_SIZE, device, "rows", cursor)
                // The page is dropped if a reload started or the filter changed while it was in
                // flight, because its cursor belonged to the old list.
                if (
                    generation != activityRequestGeneration ||
                    category != _state.value.activityCategory ||
                    device != _state.value.activityDevice
                ) return
                // Rows already present by id are skipped; e.g. existing ids 1,2,3 plus page 3,4
                // gives 1,2,3,4.
                val existingIds = _state.value.activity.map { it.id }.toSet()
                val merged = _state.value.activity + response.rows.orEmpty().filterNot { it.id in existingIds }
                activityNextCursor = response.nextCursor
                _state.value = _state.value.copy(
                    activity = merged,
                    hasMoreActivity = response.nextCursor != null
                )
                saveCurrentActivityCache()
            } catch (exception: Exception) {
                report(exception)
            } finally {
                // Cleared unconditionally because the guard at the start prevents overlapping page
                // loads.
                _state.value = _state.value.copy(isActivityLoadingMore = false)
            }
    }

    fun setActivityCategory(category: String) {
        _state.value = _state.value.copy(activityCategory = category)
    }

    fun setActivityDevice(device: String) {
        _state.value = _state.value.copy(activityDevice = device)
    }

    private fun activityCacheKey(category: String, device: String): String {
        // Example: user 7, category "sleep", empty device gives
        // "yiyu.native.activity.v2.7.sleep.all".
        val user = _state.value.user?.id ?: 0
        val scope = device.ifEmpty { "all" }
        return "yiyu.native.activity.v2.$user.$category.$scope"
    }

    private fun restoreActivityCache(key: String) {
        val cached = readActivityCache(key)
        if (cached != null) {
            applyActivityCache(cached)
        } else {
            // With no cache, rows, summary and cursor are reset, while activityDevices keeps its
            // previous value.
            activityNextCursor = null
            _state.value = _state.value.copy(
                activity = emptyList(),
                activitySummary = ActivitySummary(),
                hasMoreActivity = false
            )
        }
    }

    private fun applyActivityCache(cache: ActivityCacheSnapshot) {
        activityNextCursor = cache.nextCursor
        _state.value = _state.value.copy(
            activity = cache.rows,
            activitySummary = cache.summary,
            activityDevices = cache.devices,
            hasMoreActivity = cache.nextCursor != null
        )
    }

    /*
     * Keeps the app's UI state in one MutableStateFlow and updates it from suspend loaders that call
     * YiYuApi for alarm data and activity logs. Each loader reads the current state, copies it with
     * changed fields and writes it back. The focus methods reset paging and the list, switch to the
     * logs tab, set filters, call loadActivity, then patch the device list. The cursor and cache key
     * are fields shared with the Prefs JSON cache.
     */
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
            devices = snapshot.activityDevices,
            nextCursor = activityNextCursor,
            savedAt = System.currentTimeMillis()
        )))
    }

    suspend fun loadAlarms(showLoading: Boolean = false) {
        // With no signed-in user, no request is made and the state is unchanged.
        if (_state.value.user == null) return
        // Only the refresh button asks for the spinner.
        if (showLoading) _state.value = _state.value.copy(alarmLoading = true)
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
        } finally {
            if (showLoading) _state.value = _state.value.copy(alarmLoading = false)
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
        _state.value = _state.value.copy(isHandlingNotificationFocus = true)
        try {
            activityNextCursor = null
            val activityDevices = _state.value.activityDevices
            // A missing device is prepended: devices [a, b] focused on c become [c, a, b]. An
            // empty id leaves the list unchanged.
            _state.value = _state.value.copy(
                selectedTab = AppTab.LOGS,
                activity = emptyList(),
                activitySummary = ActivitySummary(),
                activityDevices = if (deviceId.isNotEmpty() && !activityDevices.contains(deviceId)) listOf(deviceId) + activityDevices else activityDevices,
                isActivityLoadingMore = false,
                activityCategory = "alert",
                activityDevice = deviceId
            )
            loadActivity(force = true)
            // Loading may replace the device list; keep the focused device in it.
            val loadedDevices = _state.value.activityDevices
            if (deviceId.isNotEmpty() && !loadedDevices.contains(deviceId)) {
                _state.value = _state.value.copy(activityDevices = listOf(deviceId) + loadedDevices)
            }
        } finally {
            _state.value = _state.value.copy(isHandlingNotificationFocus = false)
        }
    }

    suspend fun focusActivity(eventId: String?, deviceId: String?) {
        _state.value = _state.value.copy(injectedActivity = null, isHandlingNotificationFocus = true)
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
                selectedTab = AppTab.LOGS,
                activity = emptyList(),
                activitySummary = ActivitySummary(),
                activityDevices = if (focusedDevice.isNotEmpty() && !activityDevices.contains(focusedDevice)) listOf(focusedDevice) + activityDevices else activityDevices,
                isActivityLoadingMore = false,
                activityCategory = "all",
                activityDevice = focusedDevice,
                pendingActivityFocusId = eventId,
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
            _state.value = _state.value.copy(isHandlingNotificationFocus = false)
        }
    }

    /*
     * Keeps all screen state in one MutableStateFlow of UiState and changes it only by replacing it
     * with a copy. Network calls through YiYuApi are suspend functions: they set a loading or saving
     * flag, clear it on success or failure, and pass failures to report, which sets an errorMessage
     * that the UI later clears with consumeError. Anonymous deployments, pond rows, ponds and a pond
     * sequence number are stored in Prefs under separate keys, as Gson JSON or a long. A stored value
     * that cannot be read comes back as empty or as a default.
     */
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
            val rows = YiYuApi.activity(_state.value.activityCategory, ACTIVITY_PAGE_SIZE, id = id).rows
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
        _state.value = _state.value.copy(selectedTab = tab)
    }

    fun consumeError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    private fun readAnonymousDeployments(): List<DeviceDeployment> {
        // A missing key gives an empty list, and malformed JSON is caught and also gives an empty
        // list.
        val raw = Prefs.string(anonymousDeploymentsKey) ?: return emptyList()
        return try {
            val type = AppViewModelReadAnonymousDeploymentsType().type
            ApiClient.gson.fromJson<List<DeviceDeployment>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveAnonymousDeployments(items: List<DeviceDeployment>) {
        Prefs.setString(anonymousDeploymentsKey, ApiClient.gson.toJson(items))
    }

    private fun readAnonymousPondRows(): Map<String, Int> {
        val raw = Prefs.string(anonymousPondRowsKey) ?: return emptyMap()
        return try {
            val type = AppViewModelReadAnonymousPondRowsType().type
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
                val type = AppViewModelReadAnonymousPondsType().type
                val saved = ApiClient.gson.fromJson<List<Pond>>(raw, type) ?: emptyList()
                // A saved pond list is used only when it is not empty, and it is ordered by sortOrder.
                if (saved.isNotEmpty()) return saved.sortedWith(PondSortOrderComparator())
            } catch (e: Exception) {
                // Fall back to the default ponds.
            }
        }
        // Otherwise the default ponds are returned, with saved row counts overriding theirs: a default
        // pond whose id maps to 3 gets 3 rows, and ponds with no saved count keep their own.
        val rows = readAnonymousPondRows()
        return Pond.defaults.map { pond -> rows[pond.id]?.let { pond.copy(cellRows = it) } ?: pond }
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
     * gets scheduleEnabled set to 1 if the returned row is enabled, or 0 otherwise, including when the row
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
                    scheduleEvents = result.events.orEmpty(),
                    deployments = it.deployments.map { item ->
                        if (item.deviceId == deviceId) item.copy(scheduleEnabled = if (result.row?.isEnabled == true) 1 else 0) else item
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
                        if (item.deviceId == deviceId) item.copy(scheduleEnabled = if (result.row?.isEnabled == true) 1 else 0) else item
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

    /*
     * Holds the screen state for the app as one immutable UiState value and exposes a suspend call
     * that asks the server to sync a device's schedule. UiState gathers login, farm and pond data,
     * device status snapshots, schedule, paged activity log, alarm data and notification-focus flags.
     * Its derived properties compute counts and farm-filtered views on every access rather than
     * storing them. syncSchedule turns any failure into a false result after passing the error to
     * report.
     */

    /**
     * Defaults describe the state before anything has loaded: isBootstrapping is true, there is
     * one default Farm and selectedFarmId is "farm-default", so farm filtering already works on an
     * empty list.
     */
    // UI 状态快照。
    data class UiState(
        val selectedTab: AppTab = AppTab.PONDS,
        val user: AppUser? = null,
        val deployments: List<DeviceDeployment> = emptyList(),
        val ponds: List<Pond> = emptyList(),
        val farms: List<Farm> = listOf(Farm()),
        val selectedFarmId: String = "farm-default",
        val statuses: Map<String, DeviceStatus> = emptyMap(),
        // 已查询过状态的设备 id 集合。
        val queriedStatusDeviceIds: Set<String> = emptySet(),
        // 状态快照已过期的标志。
        val isStatusSnapshotExpired: Boolean = false,
        // 每台设备的电流采样历史。
        val currentHistory: Map<String, List<CurrentSample>> = emptyMap(),
        val schedule: DeviceSchedule? = null,
        val scheduleEvents: List<ScheduleEvent> = emptyList(),
        val isScheduleLoading: Boolean = false,
        val isScheduleSaving: Boolean = false,
        val activity: List<ActivityLog> = emptyList(),
        val activitySummary: ActivitySummary = ActivitySummary(),
        val activityDevices: List<String> = emptyList(),
        val isActivityLoading: Boolean = false,
        val isActivityLoadingMore: Boolean = false,
        val hasMoreActivity: Boolean = false,
        val alarmCounts: AlarmCounts = AlarmCounts(),
        val alarmJobs: List<AlarmJob> = emptyList(),
        val alarmRecords: List<AlarmDeliveryRecord> = emptyList(),
        val alarmBatchItems: List<AlarmBatchItem> = emptyList(),
        val alarmPhone: String = "",
        // 告警记录刷新中（刷新按钮显示进度）。
        val alarmLoading: Boolean = false,
        val activityCategory: String = "all",
        val activityDevice: String = "",
        val isBootstrapping: Boolean = true,
        // 控制调用进行中的设备 id 集合。
        val controllingDeviceIds: Set<String> = emptySet(),
        val errorMessage: String? = null,
        // 待定位的日志 id。
        val pendingActivityFocusId: String? = null,
        // 日志定位的触发计数器。
        val activityFocusTrigger: Int = 0,
        // 注入到动作日志顶部的日志项。
        val injectedActivity: ActivityLog? = null,
        val isHandlingNotificationFocus: Boolean = false,
    ) {
        // A user is counted as logged in exactly when user is non-null.
        val isAuthenticated: Boolean get() = user != null
        // Only devices with an entry in statuses are counted, so a deployment that has no status
        // yet adds to neither onlineCount nor alarmCount.
        val onlineCount get() = statuses.values.count { it.isOnline }
        val alarmCount get() = statuses.values.count { it.hasAlarm }
        fun deployments(inPond: Pond) = deployments.filter { it.pondId == inPond.id }
        // Returns null when no status has been recorded for that device id.
        fun statusOf(deployment: DeviceDeployment) = statuses[deployment.deviceId]

        // Ponds without a farm belong to the default farm.
        val visiblePonds: List<Pond>
            get() = ponds.filter { (it.farmId ?: "farm-default") == selectedFarmId }

        // A deployment is visible when its pondId matches a visible pond. For example, with
        // selectedFarmId "farm-default", pond A with a null farmId is visible, so a deployment in
        // pond A is too. visiblePonds is filtered again for each deployment checked.
        val visibleDeployments: List<DeviceDeployment>
            get() = deployments.filter { deployment -> visiblePonds.any { it.id == deployment.pondId } }

        // The alarm screen's per-job call/SMS records and batch devices, matched by jobId.
        val alarmEvents: Map<Int, List<AlarmDeliveryRecord>> get() = alarmRecords.groupBy { it.jobId }
        fun batchItems(job: AlarmJob) = alarmBatchItems.filter { it.jobId == job.id }
    }

    /**
     * Returns true only when the API call completes without throwing. Any Exception is sent to
     * report and turned into false, so callers check the Boolean instead of catching.
     */
    suspend fun syncSchedule(deviceId: String): Boolean {
        return try {
            YiYuApi.syncSchedule(deviceId)
            true
        } catch (error: Exception) {
            report(error)
            false
        }
    }

    companion object {
        const val ACTIVITY_PAGE_SIZE = 20
        const val STATUS_POLL_INTERVAL_MS = 15_000L
        const val SWITCH_COMMAND_POLL_MS = 1_000L
    }
}
