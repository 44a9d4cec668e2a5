/*
 * Decoded version reply in which every field may be absent and defaults to null.
 */
package com.norvirix.yiyudevice.data

data class AppVersionResponse(
    val ok: Boolean? = null,
    val latestVersion: String? = null,
    val updateUrl: String? = null,
    val releaseNotes: String? = null
)
