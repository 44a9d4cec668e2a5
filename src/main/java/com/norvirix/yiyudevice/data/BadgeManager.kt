package com.norvirix.yiyudevice.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Unread alert events, shown as the logs tab's badge. The set is kept in Prefs and follows the
 * server's user/badge for a signed-in user.
 */
object BadgeManager {
    private const val STORAGE_KEY = "yiyu.badge.unread"
    private val _unreadIds = MutableStateFlow<Set<String>>(emptySet())
    val unreadIds: StateFlow<Set<String>> = _unreadIds.asStateFlow()

    fun loadPersistedUnread() {
        _unreadIds.value = Prefs.stringSet(STORAGE_KEY)
    }

    suspend fun syncBadgeFromServer(isAuthenticated: Boolean) {
        if (!isAuthenticated) return
        try {
            setUnread(YiYuApi.badge().eventIds.orEmpty().toSet())
        } catch (_: ApiException) {
            // Keep the local set; the next sync retries.
        }
    }

    fun markActivityRead(id: String) {
        if (id in _unreadIds.value) setUnread(_unreadIds.value - id)
    }

    suspend fun reportReadActivity(id: String, isAuthenticated: Boolean) {
        if (!isAuthenticated) return
        try {
            YiYuApi.reportReadActivity(id)
        } catch (_: ApiException) {
            // The server keeps it unread; the next sync shows it again.
        }
    }

    suspend fun clearAllAndResetServer() {
        setUnread(emptySet())
        try {
            YiYuApi.resetBadge()
        } catch (_: ApiException) {
            // Signed out or offline: the local set is cleared either way.
        }
    }

    private fun setUnread(ids: Set<String>) {
        _unreadIds.value = ids
        Prefs.setStringSet(STORAGE_KEY, ids)
    }
}
