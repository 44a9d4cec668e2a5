package com.norvirix.yiyudevice.notify

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationRouterTest {
    @Test
    fun tapIntentBecomesRouteAndIsConsumedByItsNonce() {
        assertNull(NotificationRouter.fromIntent(Intent(Intent.ACTION_MAIN)))
        val tap = Intent().putExtra("event_id", "e1").putExtra("device_id", "00000031").putExtra("alarm_type", "over_current")
        val first = NotificationRouter.fromIntent(tap)!!
        assertEquals("e1", first.eventId)
        assertEquals("00000031", first.deviceId)
        val second = NotificationRouter.fromIntent(tap)!!
        assertNotEquals(first.nonce, second.nonce)

        NotificationRouter.publish(second)
        NotificationRouter.consume(first.nonce)
        assertEquals(second, NotificationRouter.route.value)
        NotificationRouter.consume(second.nonce)
        assertNull(NotificationRouter.route.value)
    }
}
