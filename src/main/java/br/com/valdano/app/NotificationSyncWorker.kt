/*
 * Runs one background sync. It reads the WebView's session cookies for the portal, fetches
 * app_sync.php with them and hands the notifications array to NotificationController. With no
 * cookies or an unusable response it reports success, so WorkManager simply waits for the next
 * period. Server errors and thrown exceptions request a retry instead.
 */
package br.com.valdano.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class NotificationSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val cookies = runCatching {
            CookieManager.getInstance().getCookie("https://portal.example/")
        }.getOrNull().orEmpty()
        // No stored session means there is nothing to fetch, and returning success avoids retry
        // backoff.
        if (cookies.isBlank()) return Result.success()

        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("https://portal.example/app_sync.php").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookies)
                setRequestProperty("User-Agent", "ValdaNoAndroid/1.0.6 BackgroundSync")
            }
            val code = connection.responseCode
            // 5xx codes ask WorkManager to retry with backoff. Other non-2xx codes, such as 401,
            // end this run as done.
            if (code >= 500) return Result.retry()
            if (code !in 200..299) return Result.success()
            val contentType = connection.contentType.orEmpty()
            // A reply that is not JSON, such as an HTML page reached after a redirect, is ignored.
            if (!contentType.contains("application/json", true)) return Result.success()
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val notifications = JSONObject(body).optJSONArray("notifications") ?: return Result.success()
            val controller = NotificationController(applicationContext)
            controller.ensureChannel()
            controller.syncUnread(notifications.toString())
            Result.success()
        } catch (e: Exception) {
            // Timeouts, I/O failures and JSON parse errors all land here and are retried.
            Result.retry()
        } finally {
            // finally runs on every return path, including the early returns inside try, so the
            // connection is always released.
            connection?.disconnect()
        }
    }
}
