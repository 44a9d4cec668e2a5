package com.norvirix.yiyudevice.notify

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.atomic.AtomicLong

/**
 * Hands a notification tap from MainActivity to RootScreen, which opens the logs tab on its event.
 */
object NotificationRouter {
    const val EXTRA_EVENT_ID = "event_id"
    const val EXTRA_DEVICE_ID = "device_id"
    const val EXTRA_ALARM_TYPE = "alarm_type"

    /** nonce is unique per publish, so a second tap on the same event is handled again. */
    data class Route(val nonce: Long, val eventId: String?, val deviceId: String?, val alarmType: String?)

    private val nextNonce = AtomicLong()
    private val _route = MutableStateFlow<Route?>(null)
    val route: StateFlow<Route?> = _route.asStateFlow()

    /** A route for a notification tap, or null when the intent carries none of its extras. */
    fun fromIntent(intent: Intent?): Route? {
        intent ?: return null
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID)
        val alarmType = intent.getStringExtra(EXTRA_ALARM_TYPE)
        if (eventId == null && deviceId == null && alarmType == null) return null
        return Route(nextNonce.incrementAndGet(), eventId, deviceId, alarmType)
    }

    fun publish(route: Route) {
        _route.value = route
    }

    fun consume(nonce: Long) {
        if (_route.value?.nonce == nonce) _route.value = null
    }
}
