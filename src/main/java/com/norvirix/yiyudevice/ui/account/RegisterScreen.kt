/*
 * Account registration, split into section composables and a suspend request function.
 * RegisterScreen owns every field as a MutableState holder and passes them, with the derived
 * canSubmit flag, to RegisterScreenContent. registerAccount clears the previous error, calls
 * viewModel.register with a callback that fills the error, clears loading, and navigates back only
 * on success. TermsSection keeps its own state for the legal-page dialog.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norvirix.yiyudevice.ui.AppViewModel

/** Registration; the button is enabled only when the terms are accepted and both passwords match. */
@Composable
fun RegisterScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val acceptedTerms = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val registrationError = remember { mutableStateOf("") }
    // This is recomputed on each recomposition from the three states it reads. Two empty password
    // fields count as matching, so the flag depends only on the terms, the password match and
    // loading.
    val canSubmit = acceptedTerms.value && password.value == confirmPassword.value && !loading.value

    Scaffold(topBar = { AccountTopBar("注册账号", onBack) }) { padding ->
        RegisterScreenContent(
            scope, model, onBack, canSubmit, phone, email, displayName, password, confirmPassword,
            acceptedTerms, loading, registrationError,
        )(padding)
    }
}

@Composable
internal fun RegisterFieldsSection(
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    displayNameState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // Phone and e-mail are trimmed on every change. The display name and the passwords are kept
    // exactly as typed, so spaces stay part of a password.
    AccountField(phoneState.value, { phoneState.value = it.trim() }, "手机号", KeyboardType.Phone)
    AccountField(emailState.value, { emailState.value = it.trim() }, "邮箱（选填）", KeyboardType.Email)
    AccountField(displayNameState.value, { displayNameState.value = it }, "昵称")
    AccountField(passwordState.value, { passwordState.value = it }, "密码", KeyboardType.Password)
    AccountField(
        confirmPasswordState.value, { confirmPasswordState.value = it }, "确认密码", KeyboardType.Password,
        error = "两次输入的密码不一致".takeIf { confirmPasswordState.value.isNotEmpty() && confirmPasswordState.value != passwordState.value },
    )
}

/** The terms checkbox; the two links open the legal pages over this screen. */
@Composable
internal fun TermsSection(acceptedTermsState: MutableState<Boolean>) {
    // Holds the title and URL of the open legal page, and null means no dialog. It lives in this
    // section, so it is lost when the section leaves composition.
    var legal by remember { mutableStateOf<Pair<String, String>?>(null) }
    Row(
        Modifier.fillMaxWidth().toggleable(acceptedTermsState.value, role = Role.Checkbox) { acceptedTermsState.value = it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = acceptedTermsState.value, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        Text("我已阅读并同意用户协议和隐私政策", style = MaterialTheme.typography.bodyMedium)
    }
    Row {
        TextButton(onClick = { legal = "用户协议" to TERMS_URL }) { Text("《用户协议》") }
        TextButton(onClick = { legal = "隐私政策" to PRIVACY_URL }) { Text("《隐私政策》") }
    }
    legal?.let { (title, url) ->
        Dialog(onDismissRequest = { legal = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            LegalScreen(title, url) { legal = null }
        }
    }
}

@Composable
internal fun RegisterButtonContent(loadingState: MutableState<Boolean>) {
    Text(if (loadingState.value) "注册中…" else "注册")
}

/** Registers through the view model; its messages fill the error shown on the screen. Back only on success. */
internal suspend fun registerAccount(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    displayNameState: MutableState<String>,
    registrationErrorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    // The error is cleared first so an old message does not stay beside a new attempt. The
    // callback may set it again during the call.
    registrationErrorState.value = ""
    val ok = viewModel.register(phoneState.value, emailState.value, passwordState.value, displayNameState.value) {
        registrationErrorState.value = it
    }
    // loading is cleared whether or not registration succeeded, which lets canSubmit enable the
    // button again after a failure.
    loadingState.value = false
    if (ok) onBack()
}
