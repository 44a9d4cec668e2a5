/*
 * Holds the navigation route strings: fixed screen names, argument key names, and builders that
 * fill in path segments or a query string.
 */
package com.norvirix.yiyudevice.ui

import android.net.Uri

/** Navigation destinations, argument keys and route builders. */
object Routes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val ACCOUNT = "account"
    const val PONDS = "ponds"
    const val ALARMS = "alarms"
    const val LOGS = "logs"
    const val NOTIFICATION_TEST = "notification-test"
    const val PUSH_DIAGNOSTICS = "push-diagnostics"
    const val CHANGE_PASSWORD = "change-password"
    const val ALARM_PHONE = "alarm-phone"
    const val ACCOUNT_EMAIL = "account-email"
    const val DELETE_ACCOUNT = "delete-account"

    const val ARG_POND_ID = "pondId"
    const val ARG_DEVICE_ID = "deviceId"
    const val ARG_TITLE = "title"
    const val ARG_URL = "url"
    const val ARG_CELL = "cell"

    /**
     * The ids and the cell number are placed into path segments as they are, with no encoding.
     */
    fun pond(pondId: String) = "pond/$pondId"
    fun device(pondId: String, deviceId: String) = "device/$pondId/$deviceId"
    fun deploy(pondId: String, cell: Int) = "deploy/$pondId/$cell"
    fun schedule(pondId: String, deviceId: String) = "schedule/$pondId/$deviceId"
    /**
     * Title and URL are percent-encoded, so characters such as '&', '?' or '/' stay inside their
     * own query parameter.
     */
    fun legal(title: String, url: String) = "legal?title=${Uri.encode(title)}&url=${Uri.encode(url)}"
}
