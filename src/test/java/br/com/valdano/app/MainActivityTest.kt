/*
 * Drives MainActivity through its welcome buttons, WebView client callbacks, permission answers
 * and link intents. It checks the screens, loaded URLs, started activities and notifications that
 * result. Each test instance starts the app afresh through startApp, so every test begins on the
 * welcome screen. The client callbacks are called directly with built requests, errors and
 * responses, not real network traffic.
 */
package br.com.valdano.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = startApp()
    private val activity = app.get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val client = shadowOf(webView).webViewClient
    /**
     * A getter, so each read returns the WebView's latest load rather than the one at
     * construction.
     */
    private val loaded get() = shadowOf(webView).lastLoadedUrl

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsWelcomeAndSchedulesSync() {
        assertTrue(shown(R.id.welcomeState))
        // Starting the app leaves exactly one job under this unique name, still waiting to run.
        val sync = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("valdano_notification_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, sync.single().state)
    }

    @Test
    fun welcomeButtonsOpenTheirPages() {
        click(R.id.enterButton)
        // The test build's BASE_URL is the portal root, so the button's page name is appended to
        // it.
        assertEquals("https://portal.example/login.php", loaded)
        assertFalse(shown(R.id.welcomeState))
        click(R.id.createAccountButton)
        assertEquals("https://portal.example/register.php", loaded)
        click(R.id.discoverButton)
        assertEquals(BuildConfig.BASE_URL, loaded)
    }

    @Test
    fun offlinePageShowsErrorAndRetryLoadsItAgain() {
        click(R.id.enterButton)
        assertTrue(shown(R.id.loadingOverlay))
        // The user followed a link on the page, and it failed.
        client.onReceivedError(webView, request("https://portal.example/dashboard.php"), offline)
        assertFalse(shown(R.id.loadingOverlay))
        assertEquals(activity.getString(R.string.offline_title), text(R.id.errorTitle))
        assertEquals(activity.getString(R.string.offline_message), text(R.id.errorMessage))
        // Retry loads the page that failed, not the login page first asked for, and hides the
        // error screen again.
        click(R.id.retryButton)
        assertEquals("https://portal.example/dashboard.php", loaded)
        assertFalse(shown(R.id.errorState))
    }

    @Test
    fun onlyServerErrorsOfThePageItselfShowAnError() {
        val page = "https://portal.example/dashboard.php"
        // The 404 is below the 500 threshold, and the 503 and the network error belong to an image
        // and a script. None of the three brings up the error screen.
        client.onReceivedHttpError(webView, request(page), response(404))
        client.onReceivedHttpError(webView, request("$page/logo.png", mainFrame = false), response(503))
        client.onReceivedError(webView, request("$page/app.js", mainFrame = false), offline)
        assertFalse(shown(R.id.errorState))
        client.onReceivedHttpError(webView, request(page), response(502))
        assertTrue(shown(R.id.errorState))
        assertEquals(activity.getString(R.string.server_error_title), text(R.id.errorTitle))
        assertEquals(activity.getString(R.string.server_error_message), text(R.id.errorMessage))
    }

    @Test
    fun linksGoWhereTheRulesSay() {
        val follow = { url: String -> client.shouldOverrideUrlLoading(webView, request(url)) }
        // Not a Play Store build: purchase pages stay in the app like every trusted page.
        assertFalse(follow("https://portal.example/dashboard.php?page=plans"))
        // The link is trusted but plain http, so the client takes it over and loads the https form
        // instead.
        assertTrue(follow("http://portal.example/dashboard.php"))
        assertEquals("https://portal.example/dashboard.php", loaded)
        for (outside in listOf("https://api.whatsapp.com/send", "https://portal.example/app.apk", "https://elsewhere.example/")) {
            assertTrue(follow(outside))
            // Each outside link is handed to a VIEW intent. The app file counts as outside even
            // though it is on the portal's host.
            assertEquals(outside, shadowOf(activity).nextStartedActivity.dataString)
        }
        webView.loadUrl("https://portal.example/dashboard.php?page=banks")
        // From a portal page, this external page is embedded: the client returns false and starts
        // nothing.
        assertFalse(follow("https://bank.example/login"))
        // From here Robolectric refuses to start activities that nothing can handle. The store
        // link therefore hits the caught ActivityNotFoundException and is still reported as
        // handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(follow("market://details?id=x"))
    }

    @Test
    fun readyNoticeIsPostedOnceNotificationsAreAllowed() {
        // Answers the permission request that the start launched: it checks that exactly one
        // permission was asked for, then replies with the given result.
        val answer = { asking: Activity, granted: Int ->
            val asked = shadowOf(asking).nextStartedActivityForResult.intent
            val permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, permissions.single())
            shadowOf(asking).receiveResult(asked, Activity.RESULT_OK, Intent(asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(granted)))
        }
        // The channel exists before any answer, because it is created before the request.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("valdano_activity"))
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(emptyList<String>(), postedTitles())
        // A refused permission is asked for again on the next start, since notifications still
        // cannot be shown.
        val nextStart = startApp().get()
        // Granted on the application too, so that posting is allowed when the granted answer
        // arrives.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answer(nextStart, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("Notificações ativadas"), postedTitles())
        // A third start finds notifications allowed and calls showReadyOnce again, yet the notice
        // still appears only once.
        startApp()
        assertEquals(listOf("Notificações ativadas"), postedTitles())
    }

    @Test
    fun notificationLinkOpensItsPageInTheApp() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first sync posts nothing, which single() below relies on. The second posts only the
        // new id, whose relative link is resolved against the portal root.
        NotificationController(activity).syncUnread("""[{"id": 1}]""")
        NotificationController(activity).syncUnread("""[{"id": 2, "link": "dashboard.php?page=orders"}]""")
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The intent the notification would fire when tapped.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val orders = "https://portal.example/dashboard.php?page=orders"
        // A cold start from the tap loads the page, and so does the same intent delivered to the
        // running activity.
        assertEquals(orders, shadowOf(startApp(tap).get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        app.newIntent(tap)
        assertEquals(orders, loaded)
        // A VIEW link to an untrusted host leaves the loaded page unchanged.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/dashboard.php")))
        assertEquals(orders, loaded)
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status", emptyMap(), null)
}
