/*
 * Renders the identity-confirmation section of account deletion: a heading, a masked password
 * field and a confirmation-text field. Each field writes every edit straight back into the
 * caller's MutableState, so the caller owns both values and reads them later.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DeleteAccountFields(
    passwordState: MutableState<String>,
    confirmTextState: MutableState<String>,
    keyword: String
) {
    Text("身份确认", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(12.dp))
    // Input is masked on screen and asks for a password keyboard; singleLine stops Enter from
    // adding line breaks.
    OutlinedTextField(
        value = passwordState.value,
        onValueChange = { passwordState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("当前密码") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true
    )
    Spacer(Modifier.height(12.dp))
    // The keyword only feeds DeleteAccountKeywordLabel; this field never compares the typed text
    // with it.
    OutlinedTextField(
        value = confirmTextState.value,
        onValueChange = { confirmTextState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { DeleteAccountKeywordLabel(keyword) },
        singleLine = true
    )
}
