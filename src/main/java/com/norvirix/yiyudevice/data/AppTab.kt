/*
 * The app's two tabs: ponds, and logs, which carries the badge.
 */
package com.norvirix.yiyudevice.data

enum class AppTab { PONDS, LOGS }
