package br.com.valdano.app

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun start() {
        activity = startApp().get() as MainActivity
        webView = activity.findViewById(R.id.webView)
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private val client get() = shadowOf(webView).webViewClient

    @Test
    fun startShowsWelcomeAndSchedulesSync() {
        assertTrue(shown(R.id.welcomeState))
        assertEquals("ValdaNo", text(R.id.titleAccent))
        val sync = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("valdano_notification_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, sync.single().state)
    }

    @Test
    fun welcomeButtonsOpenTheirPages() {
        activity.findViewById<View>(R.id.enterButton).performClick()
        assertEquals("https://portal.example/login.php", shadowOf(webView).lastLoadedUrl)
        assertFalse(shown(R.id.welcomeState))
        activity.findViewById<View>(R.id.createAccountButton).performClick()
        assertEquals("https://portal.example/register.php", shadowOf(webView).lastLoadedUrl)
        activity.findViewById<View>(R.id.discoverButton).performClick()
        assertEquals(BuildConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun offlinePageShowsErrorAndRetryLoadsItAgain() {
        activity.findViewById<View>(R.id.enterButton).performClick()
        assertTrue(shown(R.id.loadingOverlay))
        // The user followed a link on the page, and it failed.
        client.onReceivedError(webView, request("https://portal.example/dashboard.php"), offline)
        assertTrue(shown(R.id.errorState))
        assertFalse(shown(R.id.loadingOverlay))
        assertEquals(activity.getString(R.string.offline_title), text(R.id.errorTitle))
        assertEquals(activity.getString(R.string.offline_message), text(R.id.errorMessage))

        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals("https://portal.example/dashboard.php", shadowOf(webView).lastLoadedUrl)
        assertFalse(shown(R.id.errorState))
    }

    @Test
    fun onlyServerErrorsOfThePageItselfShowAnError() {
        val page = "https://portal.example/dashboard.php"
        client.onReceivedHttpError(webView, request(page), response(404))
        client.onReceivedHttpError(webView, request(page + "/logo.png", mainFrame = false), response(503))
        client.onReceivedError(webView, request(page + "/app.js", mainFrame = false), offline)
        assertFalse(shown(R.id.errorState))

        client.onReceivedHttpError(webView, request(page), response(502))
        assertTrue(shown(R.id.errorState))
        assertEquals(activity.getString(R.string.server_error_title), text(R.id.errorTitle))
        assertEquals(activity.getString(R.string.server_error_message), text(R.id.errorMessage))
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
    }

    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status", emptyMap(), null)
}
