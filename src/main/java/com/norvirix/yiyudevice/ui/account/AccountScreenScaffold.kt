/*
 * Supplies the building blocks of the account sub-pages: a top bar, a scaffold that puts that bar
 * above a scrolling column, a single-line text field and a settings row. AccountScreenScaffold
 * passes its badge through AccountTopBar's actions slot, so the badge sits at the end of the bar,
 * after the title. The two legal page constants are passed by the account list to its legal route.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.R
import com.norvirix.yiyudevice.ui.theme.AppColors

internal const val TERMS_URL = "https://app.example/app/terms/"
internal const val PRIVACY_URL = "https://app.example/app/privacy/"

/** Back button, optional icon and the title; [actions] sit at the end. */
@Composable
internal fun AccountTopBar(title: String, onBack: () -> Unit, icon: ImageVector? = null, actions: @Composable () -> Unit = {}) {
    // The background comes before statusBarsPadding, so its colour also fills the area behind the
    // status bar.
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).statusBarsPadding()
            .padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back_24), contentDescription = "返回") }
        // The icon and its spacer are added together, so an icon-less bar has no gap before the
        // title.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = AppColors.Accent, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The weight gives the title the leftover width, which pushes the actions to the end. A
        // long title is cut to one ellipsized line.
        Text(
            title, Modifier.weight(1f), color = AppColors.DarkGreen, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/** The account sub-pages' frame: top bar with a coloured badge, then scrolling content on the grouped background. */
@Composable
internal fun AccountScreenScaffold(
    title: String,
    icon: ImageVector,
    onBack: () -> Unit,
    badgeText: String? = null,
    badgeColor: Color = AppColors.Accent,
    content: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(topBar = {
        AccountTopBar(title, onBack, icon) {
            // The badge appears only when badgeText is set, on a 12% alpha tint of its own text
            // colour.
            if (badgeText != null) Text(
                badgeText,
                Modifier.background(badgeColor.copy(alpha = 0.12f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = badgeColor, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
            )
        }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), content = content)
    }
}

/** A single-line field; a Password keyboard also masks the text. */
@Composable
internal fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    error: String? = null,
) {
    // The supporting text and the error styling share the same null check, so an error message
    // always comes with the red outline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}

/** A settings row: icon, label and an optional value; clickable (with a chevron) only when [onClick] is set. */
@Composable
internal fun SettingRow(icon: ImageVector, label: String, value: String?, onClick: (() -> Unit)?, tone: Color = Color.Unspecified) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With an unspecified tone the icon falls back to the accent colour, and the label uses
        // the default text colour.
        Icon(icon, contentDescription = null, tint = if (tone.isSpecified) tone else AppColors.Accent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), color = tone, style = MaterialTheme.typography.bodyLarge)
        // The value sits between the weighted label and the chevron, aligned to the end.
        if (value != null) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The chevron shows only for clickable rows, under the same condition that enables the
        // click.
        if (onClick != null) Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
