/*
 * Exposes methods that page JavaScript can call on this WebView, each handing off to a callback
 * supplied by the host. Every method except biometricEnabled reposts its work with webView.post,
 * so the page URL is read and the callback runs on the WebView's thread, not the JavaScript binder
 * thread. Before any callback runs, the current page must pass TrustedUrl.isTrusted, or, for
 * credentials, the origin the page passed must match the loaded page.
 */
package br.com.valdano.app.web

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

class NativeBridge(
    private val webView: WebView,
    private val downloads: DownloadController,
    private val onScanQr: () -> Unit,
    private val onSyncNotifications: (String?) -> Unit,
    private val onCredentialCandidate: (String, String, String) -> Unit,
    private val onCredentialRequest: (String, Boolean) -> Unit,
    private val onBiometricEnabled: () -> Boolean,
    private val onBiometricChange: (Boolean) -> Unit
) {
    @JavascriptInterface
    fun saveDataUrl(dataUrl: String?, suggestedName: String?) {
        webView.post {
            // A blank or null data URL is dropped silently, and a null suggested name is passed on
            // as an empty string.
            if (!TrustedUrl.isTrusted(webView.url) || dataUrl.isNullOrBlank()) return@post
            downloads.saveDataUrl(dataUrl, suggestedName.orEmpty())
        }
    }

    @JavascriptInterface
    fun scanQr() {
        webView.post {
            if (TrustedUrl.isTrusted(webView.url)) onScanQr()
        }
    }

    @JavascriptInterface
    fun syncNotifications(notificationsJson: String?) {
        webView.post {
            if (TrustedUrl.isTrusted(webView.url)) onSyncNotifications(notificationsJson)
        }
    }

    @JavascriptInterface
    fun saveCredential(origin: String?, username: String?, password: String?) {
        webView.post {
            if (origin.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) return@post
            // Credential calls check the passed origin against the loaded page's origin, not
            // against the TrustedUrl host list.
            if (!matchesCurrentOrigin(origin)) return@post
            onCredentialCandidate(origin, username, password)
        }
    }

    @JavascriptInterface
    fun requestCredential(origin: String?, autoSubmit: Boolean) {
        webView.post {
            if (!origin.isNullOrBlank() && matchesCurrentOrigin(origin)) onCredentialRequest(origin, autoSubmit)
        }
    }

    private fun matchesCurrentOrigin(origin: String): Boolean {
        val current = runCatching { Uri.parse(webView.url) }.getOrNull() ?: return false
        val requested = runCatching { Uri.parse(origin.trim()) }.getOrNull() ?: return false
        // A page with no scheme or host, such as about:blank, never matches.
        val scheme = current.scheme ?: return false
        val host = current.host ?: return false
        return scheme.equals(requested.scheme, ignoreCase = true) &&
            host.equals(requested.host, ignoreCase = true) &&
            current.port == requested.port
    }

    @JavascriptInterface
    fun biometricEnabled(): Boolean = onBiometricEnabled()

    @JavascriptInterface
    fun setBiometricEnabled(enabled: Boolean) {
        webView.post {
            if (TrustedUrl.isTrusted(webView.url)) onBiometricChange(enabled)
        }
    }
}
