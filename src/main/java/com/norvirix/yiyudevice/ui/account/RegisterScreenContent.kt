/*
 * Lays out a registration form as one column: a card of input fields, a card for the terms, an
 * optional error line and a full-width submit button. The caller owns every form value as a
 * MutableState holder, so the child sections edit the same objects the submit handler passes on. A
 * click sets loading, then runs registerAccount on the given scope with the field holders plus the
 * error and loading holders.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * canSubmit is a plain Boolean fixed at construction, so a new value only takes effect through a
 * new instance.
 */
internal class RegisterScreenContent(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
    private val onBack: () -> Unit,
    private val canSubmit: Boolean,
    private val phoneState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val displayNameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
    private val acceptedTermsState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val registrationErrorState: MutableState<String>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Scaffold padding comes before the background, so the background starts inside those
        // insets; the 16dp padding after it keeps content off the edges within the painted area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SectionCard {
                RegisterFieldsSection(
                    phoneState = phoneState,
                    emailState = emailState,
                    displayNameState = displayNameState,
                    passwordState = passwordState,
                    confirmPasswordState = confirmPasswordState
                )
            }

            SectionCard {
                TermsSection(acceptedTermsState = acceptedTermsState)
            }
            // The view model's and the server's messages from the last attempt.
            if (registrationErrorState.value.isNotEmpty()) {
                Text(registrationErrorState.value, color = AppColors.Danger, style = MaterialTheme.typography.labelMedium)
            }

            // Rebuilt only when scope, viewModel or onBack change; it hands over the state holders
            // themselves rather than their current values.
            val onRegisterClick: () -> Unit = remember(scope, viewModel, onBack) {
                {
                    // Set before launching so the button can show its loading content at once,
                    // before the coroutine first runs.
                    loadingState.value = true
                    scope.launch {
                        registerAccount(
                            viewModel = viewModel,
                            onBack = onBack,
                            phoneState = phoneState,
                            emailState = emailState,
                            passwordState = passwordState,
                            displayNameState = displayNameState,
                            registrationErrorState = registrationErrorState,
                            loadingState = loadingState
                        )
                    }
                }
            }

            // Enabled depends only on canSubmit; the loading flag changes only what
            // RegisterButtonContent draws inside.
            Button(
                onClick = onRegisterClick,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth()
            ) {
                RegisterButtonContent(loadingState = loadingState)
            }
        }
    }
}
