/*
 * Runs the Prefs, ApiClient and alarm notification channel setup once per process, before any
 * activity is created.
 */
package com.norvirix.yiyudevice

import android.app.Application
import com.norvirix.yiyudevice.data.ApiClient
import com.norvirix.yiyudevice.data.Prefs
import com.norvirix.yiyudevice.notify.AlarmNotifier

class YiYuApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        ApiClient.init(this)
        AlarmNotifier.ensureChannel(this)
    }
}
