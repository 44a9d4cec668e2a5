/*
 * What checkAppVersion returns for a newer server version; updateUrl may be empty.
 */
package com.norvirix.yiyudevice.data

data class AppVersionNotice(
    val latestVersion: String,
    val updateUrl: String,
    val releaseNotes: String?
)
