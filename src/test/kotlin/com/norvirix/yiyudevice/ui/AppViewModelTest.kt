package com.norvirix.yiyudevice.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.ScheduleAction
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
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
    private val ui get() = vm.state.value

    @Before
    fun setUp() {
        Prefs.init(app)
        ApiClient.init(app)
        System.setProperty("yiyu.api.baseUrl", StubServer.start())
        StubServer.reset()
        vm = AppViewModel()
    }

    /** bootstrap runs on the main looper; idle it until the first load is done. */
    private fun boot() {
        vm.bootstrap()
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!ui.isBootstrapping) return
            Thread.sleep(5)
        }
        error("bootstrap did not finish")
    }

    @Test
    fun guestPondAndDeviceRules() = runBlocking {
        boot()
        assertEquals(listOf("pond-1", "pond-2", "pond-3", "pond-4", "pond-5"), ui.ponds.map { it.id })
        repeat(7) { assertTrue(vm.addPond()) }
        assertFalse(vm.addPond())
        assertEquals("最多只能有 12 个鱼塘", ui.errorMessage)
        // Read back in sortOrder: pond-10 comes after pond-9, not after pond-1.
        vm = AppViewModel()
        boot()
        assertEquals((1..12).map { "pond-$it" }, ui.ponds.map { it.id })

        suspend fun add(id: String, cell: Int): String? {
            vm.consumeError()
            vm.addDevice(id, "pond-1", cell)
            return ui.errorMessage
        }
        assertEquals(
            listOf("设备编号必须是8位数字", null, "这个设备已经添加", "这个格位已经被占用", "该鱼塘当前为 3 行，最多 9 个格位"),
            listOf(add("1234567", 0), add("12345678", 0), add("12345678", 1), add("87654321", 0), add("87654321", 9))
        )
        assertFalse(vm.deletePond(ui.ponds[0]))
        assertEquals("该鱼塘还有 1 台设备，请先移除后再删除鱼塘", ui.errorMessage)

        assertTrue(vm.setPondRows(ui.ponds[0], 4))
        assertNull(add("87654321", 10))
        assertFalse(vm.setPondRows(ui.ponds[0], 3))
        assertEquals("第 4 行还有设备，请先移除该行的设备", ui.errorMessage)
        assertFalse(vm.setPondRows(ui.ponds[0], 6))
        assertEquals(4, ui.ponds[0].rowCount)

        ui.ponds.drop(1).forEach { assertTrue(vm.deletePond(it)) }
        assertFalse(vm.deletePond(ui.ponds.single()))
        assertEquals("至少要保留 1 个鱼塘", ui.errorMessage)
    }

    @Test
    fun loginImportsGuestDevicesOnlyIntoAnAccountWithNone() = runBlocking {
        YiYuApi.register("13800000002", null, "pw", "有设备")
        YiYuApi.addDevice("11112222", YiYuApi.ponds().rows!!.first().pondId, 0)
        YiYuApi.logout()
        YiYuApi.register("13800000001", null, "pw", "新账号")
        YiYuApi.logout()
        boot()
        assertTrue(vm.addDevice("12345678", "pond-2", 4))

        assertTrue(vm.login("13800000002", "pw"))
        assertEquals(listOf("11112222"), ui.deployments.map { it.deviceId })
        assertNull(StubServer.device("12345678")!!.pondId)
        vm.logout()
        assertEquals(listOf("12345678"), ui.deployments.map { it.deviceId })

        assertTrue(vm.login("13800000001", "pw"))
        val imported = StubServer.device("12345678")!!
        assertEquals("2号鱼塘" to 4, StubServer.ponds[imported.pondId]!!.name to imported.cellIndex)
        assertEquals(listOf(imported.pondId), ui.deployments.map { it.pondId })
        // The server refuses a device another account holds; its message reaches the error dialog.
        assertFalse(vm.addDevice("11112222", imported.pondId!!, 0))
        assertEquals("这个设备已经添加", ui.errorMessage)
    }

    @Test
    fun registerChecksItsInput() = runBlocking {
        val errors = mutableListOf<String>()
        suspend fun register(phone: String, email: String, password: String, name: String) =
            vm.register(phone, email, password, name) { errors += it }
        assertFalse(register("1380000000", "", "pw", "老王"))
        assertFalse(register("13800000001", "a@b", "pw", "老王"))
        assertFalse(register("13800000001", "", "", "老王"))
        assertFalse(register("13800000001", "", "pw", " "))
        assertFalse(register("13800000001", "", "pw", "鱼".repeat(65)))
        assertEquals(listOf("请输入有效的中国大陆手机号", "邮箱格式不正确", "请输入密码", "请输入昵称", "昵称不能超过64个字符"), errors)
        assertTrue(StubServer.users.isEmpty())

        assertTrue(register("+86 138-0000-0001", " A@B.CN ", "pw", "😀".repeat(64)))
        assertEquals("a@b.cn", StubServer.user("13800000001")!!.email)
        assertEquals("13800000001", ui.user?.phone)
    }

    @Test
    fun aliasLengthAndStaleScheduleRevision() = runBlocking {
        assertTrue(vm.register("13800000001", "", "pw", "老王") {})
        assertTrue(vm.addDevice("12345678", ui.ponds.first().id, 0))
        val results = listOf("鱼塘A1", "六个汉字太长", "abcdefghijk", "a\u0007").map { vm.setDeviceAlias("12345678", it) }
        assertEquals(listOf(true, false, false, false), results)
        assertEquals("设备别名最多5个汉字或10个ASCII字符，且不能包含控制字符", ui.errorMessage)
        assertEquals("鱼塘A1", StubServer.device("12345678")!!.alias)
        assertEquals("鱼塘A1", ui.deployments.single().deviceAlias)

        val actions = listOf(ScheduleAction(en = true, minute = 480, action = "on"))
        vm.loadSchedule("12345678")
        assertTrue(vm.saveSchedule("12345678", true, actions))
        assertEquals(1, ui.deployments.single().scheduleEnabled)
        // Another phone saves in between: this one still holds the older revision.
        YiYuApi.saveSchedule("12345678", false, actions, ui.schedule!!.revision!!)
        assertFalse(vm.saveSchedule("12345678", true, actions))
        assertEquals("定时计划已在别处修改，请刷新后重试", ui.errorMessage)
        assertFalse(ui.isScheduleSaving)
    }

    @Test
    fun toggleWaitsForTheDeviceConfirmation() = runTest {
        boot()
        vm.addDevice("12345678", "pond-1", 0)
        val device = ui.deployments.single()
        vm.toggle(device)
        assertTrue(ui.statusOf(device)!!.isOn)
        assertNull(ui.errorMessage)

        StubServer.setNeverConfirms("12345678")
        vm.toggle(device)
        assertEquals("尚未收到设备确认，请刷新后检查", ui.errorMessage)
        assertTrue(ui.statusOf(device)!!.isOn)
        assertTrue(ui.controllingDeviceIds.isEmpty())
    }

    @Test
    fun loadMorePageAfterAFilterChangeIsDropped() = runBlocking {
        vm.register("13800000001", "", "pw", "老王") {}
        vm.addDevice("12345678", ui.ponds.first().id, 0)
        repeat(25) { YiYuApi.setDeviceAlias("12345678", "a$it") }
        vm.setActivityCategory("device")
        vm.loadActivity(true)
        assertEquals(20, ui.activity.size)
        assertTrue(ui.hasMoreActivity)

        // The stand-in answers under its monitor: holding it keeps the page request in flight
        // until the filter has changed (a yield alone lets a fast answer land first).
        val page = synchronized(StubServer) {
            launch(start = CoroutineStart.UNDISPATCHED) { vm.loadMoreActivity() }.also { vm.setActivityCategory("all") }
        }
        page.join()
        assertEquals(20, ui.activity.size)
        assertFalse(ui.isActivityLoadingMore)

        vm.setActivityCategory("device")
        vm.loadMoreActivity()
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
        YiYuApi.shareFarm(shared, "13800000001")
        YiYuApi.logout()

        vm.login("13800000001", "pw")
        val own = ui.farms.first().id
        val cacheKey = "yiyu.native.activity.v2.${ui.user!!.id}.device.all"
        assertEquals(listOf(own, shared), ui.farms.map { it.id })
        assertEquals(listOf("11112222"), ui.deployments.map { it.deviceId })
        vm.setDeviceAlias("11112222", "借用")
        vm.setActivityCategory("device")
        vm.loadActivity(true)
        vm.setActivityCategory("all")
        vm.loadActivity(true)
        assertTrue(Prefs.string(cacheKey) != null)
        vm.selectFarm(shared)

        StubServer.farms[shared]!!.shares.clear()
        vm.reload()
        assertEquals(listOf(own), ui.farms.map { it.id })
        assertEquals(own, ui.selectedFarmId)
        assertTrue(ui.deployments.isEmpty() && ui.statuses.isEmpty())
        assertNull(Prefs.string(cacheKey))
    }
}
