package com.norvirix.yiyudevice.ui.account

import android.app.Application
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.PushTokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Push diagnostics never shows the whole token: no job test has a token to show. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MaskedTokenTest {
    @Test
    fun maskedTokenHidesTheMiddle() = runBlocking {
        Prefs.init(RuntimeEnvironment.getApplication())
        PushTokenStore.clearToken()
        assertEquals("未获取", maskedToken())
        PushTokenStore.handleRegisteredToken("abcdef0123456789wxyz", isAuthenticated = false)
        assertEquals("abcdef…wxyz", maskedToken())
        PushTokenStore.handleRegisteredToken("short", isAuthenticated = false)
        assertEquals("sh…", maskedToken())
    }
}
