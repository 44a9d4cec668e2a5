/*
 * Holds the signed-in user in a state flow and runs the two account flows that fill it. Both login
 * and register call the API, save the login identifier in Prefs, put the returned user into the
 * state, then load farms, ponds and deployments (importing anonymous ones), refresh statuses, load
 * the alarm contact and force push-token and badge sync, in that order. register checks its input
 * first and reports every problem through its callback.
 */
package com.norvirix.yiyudevice.ui

import android.util.Patterns
import androidx.lifecycle.ViewModel
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.data.PushTokenStore
import com.norvirix.yiyudevice.data.YiYuApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    /**
     * Updated only through copy(), so fields other than user survive each sign-in.
     */
    private val _state = MutableStateFlow(UiState())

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
            PushTokenStore.syncIfPossible(force = true)
            BadgeManager.syncBadgeFromServer(force = true)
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
            PushTokenStore.syncIfPossible(force = true)
            BadgeManager.syncBadgeFromServer(force = true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Shows the server's message when it is non-blank, else a generic one.
            onError(e.message?.takeIf { it.isNotBlank() } ?: "注册失败")
            false
        }
    }

}
