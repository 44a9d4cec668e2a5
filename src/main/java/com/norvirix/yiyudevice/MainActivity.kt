/*
 * Initializes Prefs, ApiClient and the alarm notification channel, then shows the Compose
 * RootScreen bound to an activity-scoped AppViewModel. On Android 13 and later it asks for
 * notification permission if it has not been granted. Any intent that NotificationRouter
 * recognizes, whether it started the activity or arrived later through onNewIntent, is published
 * through NotificationRouter.
 */
package com.norvirix.yiyudevice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.notify.AlarmNotifier
import com.norvirix.yiyudevice.notify.NotificationRouter
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.RootScreen
import com.norvirix.yiyudevice.ui.theme.YiYuTheme

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    // The permission result is not acted upon.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Prefs.init(applicationContext)
        ApiClient.init(applicationContext)
        AlarmNotifier.ensureChannel(this)
        requestNotificationPermissionIfNeeded()
        // Only intents that NotificationRouter maps to a non-null value are published; any other
        // launch intent is ignored here.
        NotificationRouter.fromIntent(intent)?.also { NotificationRouter.publish(it) }
        setContent {
            YiYuTheme {
                RootScreen(viewModel = viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() reads return this newest intent instead of the one
        // that first launched the activity.
        setIntent(intent)
        NotificationRouter.fromIntent(intent)?.also { NotificationRouter.publish(it) }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so on older
        // versions this returns without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
