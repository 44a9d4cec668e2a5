/*
 * Exposes this build's version name, which checkAppVersion compares with the server's.
 */
package com.norvirix.yiyudevice.data

import com.norvirix.yiyudevice.BuildConfig

object AppInfo {
    val version: String get() = BuildConfig.VERSION_NAME
}
