/*
 * Tests the data layer directly, with no UI. setUp initialises Prefs and ApiClient, points the
 * yiyu.api.baseUrl property at the started StubServer, and resets its state before every test. One
 * test follows the session cookie through logout and login. The other checks PersistentCookieJar's
 * storage and matching on its own.
 */
package com.norvirix.yiyudevice.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The data layer against the server stand-in, the way the app calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This joins every stored value in the yiyu.cookies prefs, so contains tells whether any
     * stored cookie text includes the session name.
     */
    private val cookies get() = app.getSharedPreferences("yiyu.cookies", Context.MODE_PRIVATE).all.values.joinToString()

    @Before
    fun setUp() {
        Prefs.init(app)
        ApiClient.init(app)
        System.setProperty("yiyu.api.baseUrl", StubServer.start())
        StubServer.reset()
    }

    @Test
    fun loginSessionCarriesOverAndIsKeptInPrefs() = runBlocking {
        YiYuApi.register("13800000001", null, "pw", "老王")
        YiYuApi.logout()
        assertFalse(YiYuApi.me().authenticated)
        assertFalse(cookies.contains("yiyu_sid"))

        YiYuApi.login("13800000001", "pw")
        assertTrue(cookies.contains("yiyu_sid"))
        val me = YiYuApi.me()
        assertTrue(me.authenticated)
        assertEquals("老王", me.user?.visibleName)
        assertEquals("默认养殖场", YiYuApi.farms().rows?.single()?.name)
    }

    @Test
    fun cookieJarDropsExpiredAndRemovedCookiesAndSendsEachOnlyWhereItMatches() {
        val url = "https://app.example/api/".toHttpUrl()
        val now = System.currentTimeMillis()
        fun cookie(name: String, expiresAt: Long) =
            Cookie.Builder().name(name).value("v").domain("app.example").secure().expiresAt(expiresAt).build()
        // "live" expires a minute from now and "old" a millisecond ago, so only "live" is returned
        // later.
        PersistentCookieJar(app).saveFromResponse(url, listOf(cookie("live", now + 60_000), cookie("old", now - 1)))
        // A new jar reads what the first one stored.
        val jar = PersistentCookieJar(app)
        assertEquals(listOf("live"), jar.loadForRequest(url).map { it.name })
        // Another host, or plain HTTP for a Secure cookie, gets none.
        assertTrue(jar.loadForRequest("https://other.example/api/".toHttpUrl()).isEmpty())
        assertTrue(jar.loadForRequest("http://app.example/api/".toHttpUrl()).isEmpty())
        // A response setting Max-Age=0 removes the stored cookie.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "live=; Path=/; Max-Age=0")!!))
        assertTrue(jar.loadForRequest(url).isEmpty())
    }
}
