/*
 * Renders a header card with the current user's avatar initial, name and contact line, or fixed
 * fallback texts when `state.value.user` is null. Tapping the row works only while a user exists.
 * It seeds the nickname draft from the user's display name, clears any earlier error, and sets the
 * flag for the editor. All three MutableState holders are passed in by the caller, so the card
 * only writes them and the caller's readers decide what the editor does.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.SectionCard

/**
 * Each field is read through `state.value` during composition, so a change to the user recomposes
 * the card.
 */
@Composable
internal fun AccountHeaderCard(
    state: State<AppViewModel.UiState>,
    nicknameDraft: MutableState<String>,
    nicknameError: MutableState<String?>,
    showNicknameEditor: MutableState<Boolean>
) {
    SectionCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = state.value.user != null,
                    onClickLabel = "修改昵称"
                ) {
                    // Seeds from `displayName`, not the `visibleName` shown on the card;
                    // `orEmpty()` gives an empty draft when the value is null.
                    nicknameDraft.value = state.value.user?.displayName.orEmpty()
                    // Clears the old error so a message from an earlier edit does not show when
                    // the editor reopens.
                    nicknameError.value = null
                    showNicknameEditor.value = true
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `RoundedCornerShape(50)` means 50 percent corners, which turns the square 58dp box
            // into a full circle.
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // `take(1)` returns an empty string, not null, when `visibleName` is empty, so the
                // fallback only applies when the user or the name is null.
                Text(
                    text = state.value.user?.visibleName?.take(1) ?: "访",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Spacer(Modifier.width(15.dp))
            // `weight(1f)` gives the text column the leftover width, which pushes the edit icon to
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = state.value.user?.visibleName ?: "匿名访问",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = state.value.user?.let {
                        val contact = it.phone.ifEmpty { it.email }
                        "$contact · ${it.roleName}"
                    } ?: "登录后同步个人设备和记录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown under the same condition that enables the click; the icon has no description,
            // and the action's label comes from `onClickLabel`.
            if (state.value.user != null) {
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
