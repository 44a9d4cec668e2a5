/*
 * Builds the app's navigation shell: a bottom bar of four top-level tabs over a NavHost that maps
 * route strings to destination factories, with an error dialog and an update-notice dialog drawn
 * on top. The view model is bootstrapped once when the shell enters composition. Each ON_START
 * reloads data, unless bootstrapping is still under way, and asks the server for a version notice
 * until one arrives in this session. A pending notification route is held until bootstrapping
 * finishes. It then sends the user to the logs tab and is consumed by its nonce.
 */
package com.norvirix.yiyudevice.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.AppInfo
import com.norvirix.yiyudevice.data.AppVersionNotice
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.notify.NotificationRouter
import kotlinx.coroutines.launch

/**
 * The list order is the bar order. Only these four routes show the bottom bar, and only "logs"
 * carries the unread badge.
 */
internal val TABS = listOf(
    TabItem("ponds", "鱼塘", Icons.Filled.Waves),
    TabItem("logs", "日志", Icons.Filled.Description),
    TabItem("alarms", "呼叫", Icons.Filled.Phone),
    TabItem("account", "我的", Icons.Filled.Person),
)

/**
 * Navigation shell: bottom tabs + stack.
 */
@Composable
fun RootScreen(viewModel: AppViewModel) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These flags are kept with remember, so they last only while RootScreen stays composed and
    // start over on a fresh composition.
    val pendingNotice = remember { mutableStateOf<AppVersionNotice?>(null) }
    val pendingError = remember { mutableStateOf<String?>(null) }
    // Becomes true only when the server returns a non-null notice. A null result or a failure
    // leaves it false, so the check runs again on the next ON_START.
    val versionCheckedForSession = remember { mutableStateOf(false) }
    val ui by viewModel.state.collectAsState()
    val unread by viewModel.unreadIds.collectAsState()
    val pendingRoute by NotificationRouter.route.collectAsState()

    // The Unit key makes this run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.bootstrap() }

    // Keyed on the lifecycle owner, so the observer moves to a new owner if it changes. Removing
    // it on dispose stops callbacks after RootScreen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // Skip the reload while bootstrapping.
                if (!viewModel.state.value.isBootstrapping) scope.launch { viewModel.reload() }
                // The version check runs in its own coroutine, so a slow check does not hold up
                // the reload.
                scope.launch {
                    if (versionCheckedForSession.value) {
                        return@launch
                    }
                    runCatching { ApiClient.checkAppVersion() }
                        .onSuccess { notice ->
                            if (notice != null) {
                                pendingNotice.value = notice
                                versionCheckedForSession.value = true
                            }
                        }
                        .onFailure { pendingError.value = it.message }
                }
            }
        }
        // A lifecycle that is already started replays ON_START to a newly added observer. The
        // first pass therefore comes while bootstrap may still be running, which is why the reload
        // above is guarded.
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Notification tap: open logs and focus the event, once the start-up load has set the user.
    LaunchedEffect(pendingRoute?.nonce, ui.isBootstrapping) {
        if (ui.isBootstrapping) return@LaunchedEffect
        val route = pendingRoute ?: return@LaunchedEffect
        val eventId = route.eventId
        // With no event id, or no signed-in user to load it for, the effect falls back to plain
        // navigation to logs. The activity list and badge are refreshed only when a user exists.
        if (eventId == null || ui.user == null) {
            nav.navigate("logs") { launchSingleTop = true }
            if (ui.user != null) {
                viewModel.loadActivity(true)
                BadgeManager.syncBadgeFromServer(true)
                NotificationRouter.consume(route.nonce)
            } else {
                NotificationRouter.consume(route.nonce)
            }
            return@LaunchedEffect
        }
        // The focus is set before navigating so the logs screen opens already pointed at the
        // event. popUpTo keeps "ponds" as the root and drops anything stacked above it.
        viewModel.focusActivity(eventId, route.deviceId)
        nav.navigate("logs") {
            popUpTo("ponds") { inclusive = false }
            launchSingleTop = true
        }
        // Consuming the nonce marks the route as handled, so a later restart of this effect does
        // not replay it.
        NotificationRouter.consume(route.nonce)
    }

    val entry by nav.currentBackStackEntryAsState()
    // This is the route pattern, such as "pond/{pondId}", not the filled-in path. Detail screens
    // therefore never match a tab, and the bar is hidden on them.
    val current = entry?.destination?.route
    val showBar = TABS.any { it.route == current }

    Scaffold(
        bottomBar = {
            if (showBar) NavigationBar {
                TABS.forEach { tab ->
                    val selected = current == tab.route
                    NavigationBarItem(
                        selected = selected,
                        onClick = { nav.navigate(tab.route) { popUpTo("ponds") { saveState = true }; launchSingleTop = true; restoreState = true } },
                        icon = {
                            val iconBox: @Composable () -> Unit = {
                                Icon(tab.icon, contentDescription = tab.label)
                            }
                            if (tab.route == "logs") {
                                BadgedBox(
                                    badge = {
                                        unread.size.takeIf { it > 0 }?.let { count ->
                                            Badge { Text(if (count > 99) "99+" else count.toString()) }
                                        }
                                    },
                                ) { iconBox() }
                            } else {
                                iconBox()
                            }
                        },
                        label = { Text(tab.label) },
                        alwaysShowLabel = true,
                    )
                }
            }
        },
    ) { pad ->
        NavHost(navController = nav, startDestination = "ponds", modifier = Modifier.padding(pad)) {
            // Each destination factory takes the view model and controller. Its result is then
            // invoked with the composable's scope (this) and the back-stack entry (it).
            composable("ponds") { PondsRoute(viewModel, nav)(this, it) }
            composable("logs") { LogsRoute(viewModel, nav)(this, it) }
            composable("alarms") { AlarmsDestination(viewModel, nav)(this, it) }
            composable("account") { AccountDestination(viewModel, nav)(this, it) }
            composable("pond/{pondId}", arguments = listOf(navArgument("pondId") { type = NavType.StringType })) {
                PondDetailDestination(viewModel, nav)(this, it)
            }
            composable("device/{pondId}/{deviceId}",
                arguments = listOf(
                    navArgument("pondId") { type = NavType.StringType },
                    navArgument("deviceId") { type = NavType.StringType },
                )) {
                // This destination also receives RootScreen's coroutine scope, so work launched
                // there lives as long as the shell, not as long as this screen.
                DeviceDetailRoute(viewModel, nav, scope)(this, it)
            }
            composable("schedule/{pondId}/{deviceId}",
                arguments = listOf(
                    navArgument("pondId") { type = NavType.StringType },
                    navArgument("deviceId") { type = NavType.StringType },
                )) {
                ScheduleRoute(viewModel, nav)(this, it)
            }
            // cell is an IntType argument, so a path segment that is not an integer does not match
            // this route.
            composable("deploy/{pondId}/{cell}",
                arguments = listOf(
                    navArgument("pondId") { type = NavType.StringType },
                    navArgument("cell") { type = NavType.IntType },
                )) {
                DeployDeviceRoute(viewModel, nav)(this, it)
            }
            composable("login") { LoginRoute(viewModel, nav)(this, it) }
            composable("register") { RegisterRoute(viewModel, nav)(this, it) }
            composable("alarm-phone") { AlarmPhoneRoute(viewModel, nav)(this, it) }
            composable("account-email") { AccountEmailRoute(viewModel, nav)(this, it) }
            composable("change-password") { ChangePasswordDestination(nav)(this, it) }
            composable("delete-account") { DeleteAccountDestination(viewModel, nav)(this, it) }
            composable("push-diagnostics") { PushDiagnosticsDestination(viewModel, nav)(this, it) }
            composable("notification-test") { NotificationTestDestination(nav)(this, it) }
            // Both query arguments have defaults, so navigating to "legal" without them still
            // resolves. The title then falls back to an empty string.
            composable(
                "legal?title={title}&url={url}",
                arguments = listOf(
                    navArgument("title") { type = NavType.StringType; defaultValue = "" },
                    navArgument("url") { type = NavType.StringType; defaultValue = "https://app.example/app/terms/" },
                ),
            ) { LegalDestination(nav)(this, it) }
        }
    }

    // The dialog stays up while ui.errorMessage is non-null. Both the dismiss action and the
    // button go through consumeError.
    ui.errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { viewModel.consumeError() },
            confirmButton = { TextButton({ viewModel.consumeError() }) { Text("知道了") } },
            title = { Text("操作失败") },
            text = { Text(msg) },
        )
    }

    // Driven by the local notice state. Either button or a dismiss clears it, and because
    // versionCheckedForSession is already true, the notice does not return this session.
    pendingNotice.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { pendingNotice.value = null },
            confirmButton = {
                TextButton (onClick = {
                    val uri = Uri.parse(notice.updateUrl)
                    if (uri.host == ApiClient.BASE_URL_HOST) {
                        // The browser is opened only when the URL's host equals
                        // ApiClient.BASE_URL_HOST. For any other host nothing opens, but the
                        // dialog still closes.
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                    pendingNotice.value = null
                }) { Text("去更新") }
            },
            dismissButton = {
                TextButton(onClick = { pendingNotice.value = null }) { Text("稍后") }
            },
            title = { Text("发现新版本") },
            text = {
                val current = AppInfo.version
                val latest = notice.latestVersion
                val notes = notice.releaseNotes?.takeIf { it.isNotBlank() }
                    ?: "建议更新，以获得最新功能和修复。"
                Text("当前版本 $current，最新版本 $latest。\n$notes")
            },
        )
    }
}

/**
 * Returns to the account tab, keeping "ponds" as the root and dropping screens above it. No state
 * is saved or restored here, unlike a tab tap.
 */
internal fun goToAccount(navController: NavHostController) {
    navController.navigate("account") {
        popUpTo("ponds") { inclusive = false }
        launchSingleTop = true
    }
}
