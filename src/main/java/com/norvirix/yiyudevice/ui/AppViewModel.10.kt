/*
 * Loads a signed-in user's activity rows, summary and device list into one state flow, and pages
 * in more rows by cursor. loadActivity first shows cached data for the current category and
 * device. It returns early if that cache is fresh enough; otherwise it fetches rows, plus metadata
 * when needed, and saves the result. loadMoreActivity appends the next page. A generation counter,
 * bumped only by loadActivity, lets both methods drop responses that arrive after a newer load
 * began. The setters change only the filter fields; rows reload only when loadActivity runs.
 */
package com.norvirix.yiyudevice.ui

import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.ActivityCacheSnapshot
import com.norvirix.yiyudevice.data.ActivitySummary
import com.norvirix.yiyudevice.data.YiYuApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private var activityLoadJob: Job? = null
    /**
     * Cursor for the next page; null means no further pages, and loadMoreActivity then returns at
     * once.
     */
    private var activityNextCursor: String? = null
    /**
     * Incremented on every loadActivity call; each request compares its captured value with this
     * to tell whether it is still the latest.
     */
    private var activityRequestGeneration = 0
    /**
     * Key whose data is currently shown, so a filter change restores that key's cache once before
     * any network call.
     */
    private var visibleActivityCacheKey: String? = null
    private val _state = MutableStateFlow(UiState())
    private val activityCacheLifetimeMs: Long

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
            // 30 s ago with a 60 s lifetime, it is applied and returned.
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
            val response = YiYuApi.activity(category, 20, device, "rows")
            // A newer request has started; drop this response.
            if (generation != activityRequestGeneration) return
            activityNextCursor = response.nextCursor
            _state.value = _state.value.copy(
                activity = response.rows.orEmpty(),
                activityHasMore = response.nextCursor != null
            )
            val summaryCached = response.summary
            val devicesCached = response.devices
            val summary: ActivitySummary
            val devices: List<String>
            // The rows response may omit the summary or devices; a second metadata request then
            // fills both, using empty defaults where it returns null.
            if (summaryCached == null || devicesCached == null) {
                val metadata = YiYuApi.activity(category, 20, device, "metadata")
                // Checked again because the second request suspends again.
                if (generation != activityRequestGeneration) return
                summary = metadata.summary ?: ActivitySummary()
                devices = metadata.devices.orEmpty()
                _state.value = _state.value.copy(activitySummary = summary, activityDevices = devices)
            } else {
                summary = summaryCached
                devices = devicesCached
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
                val response = YiYuApi.activity(category, 20, device, "rows", cursor)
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
                    activityHasMore = response.nextCursor != null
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
                activityHasMore = false
            )
        }
    }

    private fun applyActivityCache(cache: ActivityCacheSnapshot) {
        activityNextCursor = cache.nextCursor
        _state.value = _state.value.copy(
            activity = cache.rows,
            activitySummary = cache.summary,
            activityDevices = cache.devices,
            activityHasMore = cache.nextCursor != null
        )
    }

}
