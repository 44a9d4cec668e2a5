package com.norvirix.yiyudevice.data

/**
 * FCM device-token registration + sync.
 * - Stores the token under "yiyu.push.deviceToken" in SharedPreferences.
 * - Uploads to the backend once authenticated; re-uploads if the token rotated.
 */
object PushTokenStore {
    private const val STORAGE_KEY = "yiyu.push.deviceToken"
    const val PLATFORM = "android"
    const val ENVIRONMENT = "fcm"

    /**
     * Held only in memory, so after a restart the first authenticated sync uploads the token
     * again.
     */
    private var lastUploadedToken: String? = null

    val deviceToken: String?
        get() = Prefs.string(STORAGE_KEY)

    val environmentDescription: String
        get() = "FCM"

    /** Upload the current token to the backend. */
    suspend fun syncIfPossible(isAuthenticated: Boolean) {
        val token = deviceToken ?: return
        if (!isAuthenticated) return
        // Skips a repeat upload of the token already sent this process.
        if (lastUploadedToken == token) return
        try {
            YiYuApi.uploadPushToken(token, ENVIRONMENT, PLATFORM)
            // Set only after success, so a failed upload is retried on the next sync.
            lastUploadedToken = token
        } catch (_: ApiException) {
            // Keep local copy; will retry next sync.
        }
    }

    /**
     * Handle a freshly-issued token. Persists it and, if currently
     * authenticated, pushes it to the backend.
     */
    suspend fun handleRegisteredToken(token: String, isAuthenticated: Boolean) {
        Prefs.setString(STORAGE_KEY, token)
        // Reset so the new token is uploaded even if it equals the last one sent.
        lastUploadedToken = null
        syncIfPossible(isAuthenticated)
    }

    /**
     * Unbind the current token from the account. Swallows unbind errors.
     */
    suspend fun unbindCurrentToken() {
        val token = deviceToken ?: return
        try {
            YiYuApi.deletePushToken(token, ENVIRONMENT, PLATFORM)
        } catch (_: ApiException) {
            // ignore
        }
        // The stored token stays, so the next authenticated sync uploads it again.
        lastUploadedToken = null
    }

    /** Clear the stored token and the upload marker. */
    fun clearToken() {
        Prefs.remove(STORAGE_KEY)
        lastUploadedToken = null
    }
}
