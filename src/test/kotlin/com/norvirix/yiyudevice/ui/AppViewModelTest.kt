/*
 * Runs AppViewModel against the in-process StubServer over real HTTP, calling its methods the way
 * the screens do. setUp needs its order: Prefs and ApiClient are initialised, yiyu.api.baseUrl is
 * pointed at the server, the server's data is wiped, and only then is a fresh view model built.
 * Each test first shapes the server through YiYuApi calls or by editing StubServer's maps
 * directly. It then drives the view model and checks the state it publishes.
 */
package com.norvirix.yiyudevice.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The view model's rules against the server stand-in, called the way the screens call it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: AppViewModel
    /**
     * A getter, so each access reads the current state value rather than a snapshot taken earlier.
     */
    private val ui get() = vm.state.value

    @Before
    fun setUp() {
        Prefs.init(app)
        ApiClient.init(app)
        // start creates the server only once per JVM and returns the same base URL afterwards, so
        // setting the property on every test is harmless.
        System.setProperty("yiyu.api.baseUrl", StubServer.start())
        // reset empties every account, farm, device, log and alarm, and restores the clock and the
        // unreachable flag, so tests cannot see each other's data.
        StubServer.reset()
        vm = AppViewModel()
    }

    /** bootstrap runs on the main looper; idle it until the first load is done. */
    private fun boot() {
        vm.bootstrap()
        // Up to 2000 rounds with 5 ms sleeps, about 10 s in all. Each round idles the main looper
        // so posted work can run, and the loop returns as soon as bootstrapping is over.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!ui.isBootstrapping) return
            Thread.sleep(5)
        }
        error("bootstrap did not finish")
    }

    @Test
    fun loginImportsGuestDevicesOnlyIntoAnAccountWithNone() = runBlocking {
        // Registering creates a default farm with five ponds, so the first pond below is always
        // present.
        YiYuApi.register("13800000002", null, "pw", "有设备")
        YiYuApi.addDevice("11112222", YiYuApi.ponds().rows!!.first().pondId, 0)
        // Logging out makes boot start as a guest.
        YiYuApi.logout()
        boot()
        assertTrue(vm.addDevice("12345678", "pond-2", 4))

        // An account that holds devices keeps only its own; the guest's device stays local.
        assertTrue(vm.login("13800000002", "pw"))
        assertEquals(listOf("11112222"), ui.deployments.map { it.deviceId })
        // The guest's device is known to the server but was never deployed there, so its pondId
        // stays null.
        assertNull(StubServer.device("12345678")!!.pondId)
        vm.logout()
        assertEquals(listOf("12345678"), ui.deployments.map { it.deviceId })
    }

    @Test
    fun loadMorePageAfterAFilterChangeIsDropped() = runBlocking {
        vm.register("13800000001", "", "pw", "老王") {}
        vm.addDevice("12345678", ui.ponds.first().id, 0)
        // 25 alias changes plus the add above give 26 device-category rows, which is one full page
        // of 20 and six more.
        repeat(25) { YiYuApi.setDeviceAlias("12345678", "a$it") }
        vm.setActivityCategory("device")
        vm.loadActivity(true)
        assertEquals(20, ui.activity.size)
        assertTrue(ui.hasMoreActivity)

        // The stand-in answers under its monitor: holding it keeps the page request in flight
        // until the filter has changed (a yield alone lets a fast answer land first).
        val page = synchronized(StubServer) {
            // UNDISPATCHED starts loadMoreActivity on this thread at once. The server answers
            // inside synchronized(this), so the request waits on the monitor held here until the
            // category has changed.
            launch(start = CoroutineStart.UNDISPATCHED) { vm.loadMoreActivity() }.also { vm.setActivityCategory("all") }
        }
        page.join()
        // The late page is not appended, and the loading-more flag is still cleared.
        assertEquals(20, ui.activity.size)
        assertFalse(ui.isActivityLoadingMore)

        vm.setActivityCategory("device")
        vm.loadMoreActivity()
        // 20 + 6 = 26, and with nothing left the has-more flag drops.
        assertEquals(26, ui.activity.size)
        assertFalse(ui.hasMoreActivity)
    }

    @Test
    fun revokedFarmIsDroppedWithItsCachedActivity() = runBlocking {
        YiYuApi.register("13800000001", null, "pw", "老王")
        YiYuApi.logout()
        YiYuApi.register("13800000002", null, "pw", "分享人")
        val shared = YiYuApi.farms().rows!!.single().id
        YiYuApi.addDevice("11112222", YiYuApi.ponds().rows!!.first().pondId, 0)
        // Sharing with user 1's phone gives that account read access to this farm and its device.
        YiYuApi.shareFarm(shared, "13800000001")
        YiYuApi.logout()

        vm.login("13800000001", "pw")
        val own = ui.farms.first().id
        val cacheKey = "yiyu.native.activity.v2.${ui.user!!.id}.device.all"
        // Owned farms come before shared ones.
        assertEquals(listOf(own, shared), ui.farms.map { it.id })
        assertEquals(listOf("11112222"), ui.deployments.map { it.deviceId })
        vm.setDeviceAlias("11112222", "借用")
        vm.setActivityCategory("device")
        vm.loadActivity(true)
        vm.setActivityCategory("all")
        vm.loadActivity(true)
        assertTrue(Prefs.string(cacheKey) != null)
        // Selecting the shared farm checks that revoking it moves the selection back to the
        // account's own farm.
        vm.selectFarm(shared)

        // Editing the map revokes the share with no API call, as a server-side change would.
        StubServer.farms[shared]!!.shares.clear()
        vm.reload()
        assertEquals(listOf(own), ui.farms.map { it.id })
        assertEquals(own, ui.selectedFarmId)
        // The only device was on the revoked farm, so deployments and statuses both become empty.
        assertTrue(ui.deployments.isEmpty() && ui.statuses.isEmpty())
        assertNull(Prefs.string(cacheKey))
    }
}
