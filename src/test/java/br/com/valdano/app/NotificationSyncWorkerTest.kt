/*
 * Runs the notification sync worker against a local HTTPS portal that serves a chosen notification
 * list. It does this both through WorkManager's jobs and by calling doWork directly. The session
 * cookie set before each test lets the worker query the portal. The first test checks that only
 * unseen ids are posted; the second checks how each kind of reply ends a run.
 */
package br.com.valdano.app

import android.Manifest
import android.os.Looper
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

/** Runs the sync against the stand-in portal (stubs/portal), which listens here as portal.example. */
@RunWith(RobolectricTestRunner::class)
class NotificationSyncWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private var portal: HttpsServer? = null

    private fun serve(notifications: String) {
        // Stops any earlier server first, because the new one binds the same port.
        portal?.stop(0)
        portal = PortalServer.start(443, notifications)
    }

    // Runs the unique job as WorkManager does once its constraints are met, and waits for its end.
    private fun run(name: String) {
        val job = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single() }
        val id = job().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            // Only a periodic job waits for its period; a one-time job has no periodicity info.
            if (job().periodicityInfo != null) setPeriodDelayMet(id)
            setAllConstraintsMet(id)
        }
        // WorkManager starts the worker from the main thread; the sync itself runs on another.
        shadowOf(Looper.getMainLooper()).idle()
        // Polls until the job leaves RUNNING, so its notifications are posted before the test
        // checks them.
        while (job().state == WorkInfo.State.RUNNING) Thread.sleep(20)
    }

    @Before
    fun signIn() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "PHPSESSID=abc123")
    }

    @After
    fun stop() {
        portal?.stop(0)
    }

    @Test
    fun backgroundSyncPostsOnlyNewNotifications() {
        val app = startApp()
        serve("""[{"id": 7, "title": "Pedido 7"}]""")
        // This first run sees id 7 and posts nothing for it.
        run("valdano_notification_sync")
        serve("""[{"id": 7, "title": "Pedido 7"}, {"id": 8, "title": "Pedido 8"}]""")
        // Stopping the activity enqueues the immediate sync job that runs next.
        app.pause().stop()
        run("valdano_notification_sync_now")
        assertEquals(listOf("Notificações ativadas", "Pedido 8"), postedTitles())
    }

    @Test
    fun failuresRetryAndOtherRepliesEndTheRun() {
        val sync = { runBlocking { TestListenableWorkerBuilder<NotificationSyncWorker>(context).build().doWork() } }
        val reply = { handler: HttpHandler ->
            portal!!.removeContext("/app_sync.php")
            portal!!.createContext("/app_sync.php", handler)
        }
        // No server is listening yet, so the request fails and the worker asks to retry.
        assertEquals(Result.retry(), sync())
        serve("[]")
        reply { it.sendResponseHeaders(503, -1); it.close() }
        assertEquals(Result.retry(), sync())
        // A 200 reply that is not a notification list still ends the run as a success.
        reply { it.sendResponseHeaders(200, 0); it.responseBody.write("<html>".toByteArray()); it.close() }
        assertEquals(Result.success(), sync())
        CookieManager.getInstance().removeAllCookies(null)
        // Without a session cookie the worker asks nothing: the portal is down and that is no failure.
        portal!!.stop(0)
        assertEquals(Result.success(), sync())
    }
}
