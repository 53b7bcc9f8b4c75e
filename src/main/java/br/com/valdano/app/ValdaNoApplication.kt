/*
 * Sets up process-wide state at app start: WebView remote debugging only in debug builds, plus the
 * periodic notification sync.
 */
package br.com.valdano.app

import android.app.Application
import android.webkit.WebView

class ValdaNoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        NotificationBackgroundScheduler.schedule(this)
    }
}
