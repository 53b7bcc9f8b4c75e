/*
 * Turns the server's unread-notification JSON into system notifications and keeps a small
 * SharedPreferences record so that each item is shown at most once. Callers create the channel
 * with ensureChannel and then pass the array to syncUnread. Both syncUnread and showReadyOnce
 * first pass canNotify and then go through post, which builds a tap intent that opens MainActivity
 * on the item's link. The stored last id is a high-water mark that carries over between calls and
 * worker runs.
 */
package br.com.valdano.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.valdano.app.web.TrustedUrl
import org.json.JSONArray

class NotificationController(private val context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private data class NotificationItem(
        val id: Long,
        val title: String,
        val message: String,
        val link: String
    )

    /**
     * Creating a channel whose id already exists is accepted by the platform and only refreshes
     * its name and description, so this can run before every sync.
     */
    fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Avisos do ValdaNo",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = "Pedidos, atualizações e comunicados da plataforma"
        channel.enableLights(true)
        channel.lightColor = Color.parseColor("#6D6FFF")
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
    }

    /**
     * On Android 13 and later the runtime POST_NOTIFICATIONS grant is needed as well as the
     * app-level switch checked at the end. Older versions have only the switch.
     */
    fun canNotify(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            if (permission != PackageManager.PERMISSION_GRANTED) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun showReadyOnce() {
        if (!canNotify()) return
        // The flag is written only after this path runs, so while notifications are blocked the
        // welcome message stays pending for a later call.
        if (preferences.getBoolean(KEY_READY_SHOWN, false)) return
        post(
            READY_NOTIFICATION_ID,
            "Notificações ativadas",
            "O ValdaNo agora pode avisar sobre novas atividades.",
            "dashboard.php?page=notifications"
        )
        preferences.edit().putBoolean(KEY_READY_SHOWN, true).apply()
    }

    fun syncUnread(rawJson: String?) {
        if (!canNotify() || rawJson.isNullOrBlank()) return
        // Malformed JSON is treated like an empty list rather than an error.
        val items = runCatching { JSONArray(rawJson) }.getOrNull() ?: return
        var maxId = 0L
        val newest = mutableListOf<NotificationItem>()
        for (i in 0 until items.length()) {
            val entry = items.optJSONObject(i) ?: continue
            val id = entry.optLong("id", 0L)
            // Entries without a positive numeric id are skipped entirely, so they are never shown
            // and never move the high-water mark.
            if (id < 1L) continue
            maxId = maxOf(maxId, id)
            newest += NotificationItem(
                id = id,
                title = entry.optString("title", "ValdaNo").take(120),
                message = entry.optString("message", "Você recebeu uma nova atualização.").take(600),
                link = entry.optString("link", "dashboard.php?page=notifications")
            )
        }
        if (maxId < 1L) return
        // The first sync only records the newest id so existing notifications are not replayed.
        if (!preferences.contains(KEY_LAST_NOTIFICATION_ID)) {
            preferences.edit().putLong(KEY_LAST_NOTIFICATION_ID, maxId).apply()
            return
        }
        // Example: stored last is 10 and the ids are 8, 11, 12, 13, 14, 15, 16. The filter keeps
        // 11 to 16, takeLast(5) posts 12 to 16 in ascending order, and 11 is never shown because
        // the mark then moves to 16.
        val last = preferences.getLong(KEY_LAST_NOTIFICATION_ID, 0L)
        newest
            .filter { it.id > last }
            .sortedBy { it.id }
            .takeLast(5)
            .forEach { post(it.id.hashCode(), it.title, it.message, it.link) }
        // The mark only moves forward, so a response with only older ids cannot make earlier items
        // replay.
        if (maxId > last) {
            preferences.edit().putLong(KEY_LAST_NOTIFICATION_ID, maxId).apply()
        }
    }

    private fun post(id: Int, title: String, message: String, link: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            // Without the Android 13 grant the notification is silently dropped.
            if (permission != PackageManager.PERMISSION_GRANTED) return
        }
        // A null result from resolveTrustedLink falls back to the portal's notifications page.
        val uri = TrustedUrl.resolveTrustedLink(link)
            ?: Uri.parse("https://portal.example/dashboard.php?page=notifications")
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = uri
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity on top, which then
            // receives the link through onNewIntent instead of a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code equals the notification id. Reposting the same id updates that intent
        // through FLAG_UPDATE_CURRENT, while FLAG_IMMUTABLE stops other apps from changing it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title.ifBlank { "ValdaNo" })
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setColor(Color.parseColor("#6D6FFF"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
        }
    }

    companion object {
        private const val CHANNEL_ID = "valdano_activity"
        private const val PREFERENCES = "valdano_notifications"
        /**
         * This key is absent until the first sync that sees a positive id, and its absence is what
         * triggers the record-only first run.
         */
        private const val KEY_LAST_NOTIFICATION_ID = "last_notification_id"
        private const val KEY_READY_SHOWN = "ready_notification_shown"
        private const val READY_NOTIFICATION_ID = 5003344
    }
}
