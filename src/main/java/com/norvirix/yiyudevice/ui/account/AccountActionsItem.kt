/*
 * Renders a card inside a lazy list item that holds two full-width buttons and a short muted
 * caption below them. The buttons call navigate on the given NavHostController with the routes
 * "register" and "login".
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.common.SectionCard

// Register / login entry card shown while no user is signed in.
@Composable
internal fun LazyItemScope.AccountActionsItem(
    navController: NavHostController,
) {
    SectionCard {
        // The filled Button routes to "register". It is placed first, as the primary choice above
        // the outlined login button.
        Button(
            onClick = {
                navController.navigate("register")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("注册")
        }
        // The two equal 10dp spacers keep the same gap between the buttons and between the buttons
        // and the caption.
        Spacer(modifier = Modifier.height(height = 10.dp))
        OutlinedButton(
            onClick = {
                navController.navigate("login")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("登录")
        }
        Spacer(modifier = Modifier.height(height = 10.dp))
        // The caption uses onSurfaceVariant and labelMedium, so it reads as secondary text under
        // the buttons.
        Text(
            text = "注册或登录后，你的设备、告警记录和运行日志将同步到云端。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
