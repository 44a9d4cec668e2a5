/*
 * Drives account tasks through the real screens against StubServer. It covers registration,
 * sign-in and sign-out, moving guest devices into an account, password reset, profile edits,
 * password change, account deletion, and the diagnostics and legal pages. Each test seeds users
 * through YiYuApi in account(), launches the app, and then taps and types by visible text. The
 * helpers used for this wait for a node to appear first. Results are checked both on screen and in
 * StubServer's records.
 */
package com.norvirix.yiyudevice

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountJobsTest : AppTest() {
    private val phone = "13800000001"
    private val email = "wang@example.com"

    /** The one node [m] matches, once it shows (effects run on the test clock, which waiting moves). */
    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Fails after ten seconds without a match. onNode then fails if more than one node
        // matches, so each matcher must pick out a single node.
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(m)
    }
    /**
     * hasClickAction skips plain text that happens to share a button's label.
     */
    private fun click(text: String) = node(hasText(text) and hasClickAction()).performClick()
    /**
     * Fields are found by their label, which is part of a text field's semantics text.
     * performTextReplacement overwrites whatever was typed before.
     */
    private fun type(label: String, value: String) = node(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun back() = node(hasContentDescription("返回")).performClick()
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Takes the first match because a tab label can also appear elsewhere on screen; unlike click,
     * it does not wait.
     */
    private fun tab(label: String) = compose.onAllNodesWithText(label).onFirst().performClick()

    /** An account (its first pond optionally renamed 东塘 and holding device 00001234), signed out again unless [stay]. */
    private fun account(withDevice: Boolean = false, stay: Boolean = false) = runBlocking {
        // register opens a session that the pond and device calls below run in. Unless stay is
        // set, logout then ends it so the app starts as a guest.
        YiYuApi.register(phone, email, "pw1", "老王")
        // Renames the first pond, then puts the device into its cell 0, so tests can look for 东塘
        // and 1 台设备.
        if (withDevice) YiYuApi.ponds().rows!!.first().pondId.let { YiYuApi.renamePond(it, "东塘"); YiYuApi.addDevice("00001234", it, 0) }
        if (!stay) YiYuApi.logout()
    }

    private fun login(account: String, password: String) {
        tab("我的"); click("登录"); waitForText("账号登录")
        type("登录账号", account); type("密码", password); click("登录")
    }

    @Test
    fun registerRejectsBadPhoneThenSignsInWithNickname() {
        launch()
        tab("我的"); click("注册"); waitForText("注册账号")
        type("手机号", "12345"); type("昵称", "小鱼"); type("密码", "pw1"); type("确认密码", "pw1")
        click("我已阅读并同意用户协议和隐私政策"); click("注册")
        waitForText("请输入有效的中国大陆手机号")
        assertTrue(StubServer.users.isEmpty())
        // Only the phone is replaced; the nickname and passwords keep their values from the failed
        // attempt.
        type("手机号", phone); click("注册")
        waitForText("$phone · 普通用户")
        compose.onNodeWithText("小鱼").assertExists()
        assertEquals("小鱼", StubServer.user(phone)!!.displayName)
    }

    @Test
    fun loginByPhoneLoadsAccountPondsWrongPasswordShowsMessageLogoutReturnsToGuestPonds() {
        account(withDevice = true)
        launch()
        // A guest pond added before sign-in: it must give way to the account's ponds and come back
        // after sign-out.
        click("添加鱼塘"); waitForText("6号鱼塘")
        login(phone, "bad")
        waitForText("账号或密码错误"); click("知道了")
        // Only the password is retyped; the account field still holds the phone from the failed
        // attempt.
        type("密码", "pw1"); click("登录")
        waitForText("老王")
        tab("鱼塘"); waitForText("东塘")
        compose.onNodeWithText("1 台设备").assertExists()
        tab("我的"); click("退出登录")
        waitForText("确认退出登录？"); click("退出")
        waitForText("匿名访问")
        tab("鱼塘"); waitForText("6号鱼塘")
        gone("东塘"); gone("1 台设备")
    }

    @Test
    fun guestDeviceMovesIntoAccountAtFirstLoginByEmail() {
        account()
        // Seeds a guest deployment in local prefs, in the app's stored JSON form, for pond-1 cell
        // 2. The first sign-in must move it into the account.
        Prefs.setString("yiyu.native.anonymous.deployments.v1", ApiClient.gson.toJson(listOf(DeviceDeployment("00005678", "pond-1", 2))))
        launch()
        waitForText("1 台设备")
        login(email, "pw1")
        waitForText("老王")
        val device = StubServer.device("00005678")!!
        // The moved device keeps its cell and lands in the account's pond named 1号鱼塘.
        assertEquals(2, device.cellIndex)
        assertEquals("1号鱼塘", StubServer.ponds[device.pondId]!!.name)
        tab("鱼塘"); waitForText("1 台设备")
    }

    @Test
    fun forgotPasswordByEmailIsRecordedAndByPhoneCodeSetsNewPassword() {
        account()
        launch()
        tab("我的"); click("登录"); click("忘记密码")
        type("手机号或邮箱", email); click("确认发送")
        waitForText("重置邮件已发送，请按邮件提示设置新密码。")
        // The email route only records a reset mail. The phone route below finishes in the app,
        // using the code read back from StubServer.
        assertEquals(listOf(email), StubServer.resetEmails)
        click("关闭"); click("忘记密码")
        type("手机号或邮箱", phone); click("确认发送")
        waitForText("验证码已发送至 $phone")
        type("验证码", StubServer.resetCode(phone)!!); type("新密码", "pw2"); type("确认新密码", "pw2")
        click("重置密码")
        waitForText("密码已重置，请使用新密码登录。"); click("关闭")
        type("登录账号", phone); type("密码", "pw2"); click("登录")
        waitForText("老王")
    }

    @Test
    fun signedInEditsNicknameBindsEmailAndSetsAlarmPhone() {
        account(stay = true)
        launch()
        tab("我的"); waitForText("老王")
        compose.onNodeWithText("老王").performClick()
        waitForText("修改昵称")
        // A blank nickname is refused with a message, and the editor stays open.
        type("昵称", " "); click("保存")
        waitForText("请输入昵称")
        type("昵称", "大王"); click("保存")
        gone("修改昵称")
        compose.onNodeWithText("大王").assertExists()
        assertEquals("大王", StubServer.user(phone)!!.displayName)

        // The email field is found by its 未绑定 text.
        click("绑定邮箱"); type("未绑定", "new@example.com"); click("发送验证邮件")
        waitForText("验证邮件已发送，请在24小时内确认。")
        assertEquals(listOf("new@example.com"), StubServer.user(phone)!!.emailRequests)
        back()

        // The call tab shows a prompt until an alarm phone is set; once it is saved, the tab shows
        // the empty alarm list instead.
        tab("呼叫"); waitForText("未设置接收手机号")
        tab("我的"); click("告警接收电话"); type("手机号", "13900000002"); click("保存")
        waitForText("修改密码")
        compose.onNodeWithText("13900000002").assertExists()
        assertEquals("13900000002", StubServer.user(phone)!!.alarmPhone)
        tab("呼叫"); waitForText("暂无告警记录")
        gone("未设置接收手机号")
    }

    @Test
    fun changePasswordNeedsCurrentOneAndDeleteNeedsPasswordAndKeyword() {
        account(stay = true)
        launch()
        tab("我的"); click("修改密码")
        type("当前密码", "bad"); type("新密码", "pw2"); type("确认新密码", "pw2"); click("确认修改")
        waitForText("当前密码不正确")
        type("当前密码", "pw1"); click("确认修改")
        waitForText("密码已修改")
        assertEquals("pw2", StubServer.user(phone)!!.password)
        back()

        click("注销账户")
        // The delete button stays disabled until the keyword is typed. After that, an empty
        // password is refused and the user is not deleted.
        node(hasText("永久删除账户") and hasClickAction()).assertIsNotEnabled()
        type("请输入「删除账户」以确认", "删除账户"); click("永久删除账户")
        waitForText("请输入密码"); click("知道了")
        assertNotNull(StubServer.user(phone))
        type("当前密码", "pw2"); click("永久删除账户")
        waitForText("匿名访问")
        assertNull(StubServer.user(phone))
    }

    @Test
    fun pushDiagnosticsAndLegalPagesOpenFromAccountTabAndRegisterTerms() {
        // A seeded push token; the diagnostics page shows only its first six and last four
        // characters.
        Prefs.setString("yiyu.push.deviceToken", "fAbC12345678wxyz")
        launch()
        tab("我的"); click("推送诊断")
        waitForText("fAbC12…wxyz")
        compose.onNodeWithText("FCM").assertExists()
        compose.onNodeWithText("未登录").assertExists()
        click("通知测试"); waitForText("真机通知测试")
        back(); waitForText("推送诊断")
        back()

        click("用户协议"); gone("推送诊断")
        compose.onNodeWithText("用户协议").assertExists()
        // The legal pages open in a WebView, and the loaded URL is read through Robolectric's
        // shadow.
        assertEquals("https://app.example/app/terms/", loadedUrl())
        back()
        click("注册"); click("《隐私政策》"); waitForText("隐私政策")
        assertEquals("https://app.example/app/privacy/", loadedUrl())
    }

    /** The url given to the WebView on top: in the latest dialog if one shows, else in the activity. */
    private fun loadedUrl(): String? {
        // Depth-first search for the first WebView under a view.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var url: String? = null
        scenario.onActivity { a ->
            val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: a.window.decorView
            url = find(root)?.let { shadowOf(it).lastLoadedUrl }
        }
        return url
    }
}
