package br.com.valdano.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's part of an Android start, which Robolectric leaves out: the providers (by default a
 * test WorkManager in place of the startup provider's), the manifest's Application, then the
 * activity for intent or the manifest's LAUNCHER activity.
 */
fun startApp(
    intent: Intent? = null,
    installProviders: (Application) -> Unit = {
        val executor = SynchronousExecutor()
        WorkManagerTestInitHelper.initializeTestWorkManager(it, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
    }
): ActivityController<out Activity> {
    val context = RuntimeEnvironment.getApplication()
    // A new process starts with empty caches; FileProvider's outlives the test that filled it.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    installProviders(context)
    // className names robolectric.properties' plain Application; name keeps the manifest's.
    val application = Class.forName(context.applicationInfo.name).getDeclaredConstructor().newInstance() as Application
    ReflectionHelpers.callInstanceMethod<Any>(application, "attach", ClassParameter.from(Context::class.java, context))
    application.onCreate()
    val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
}

fun postedTitles() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()

/** A WebView request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * The README's start command, outside the test suite: starts the app with the manifest's real
 * startup provider and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startApp(installProviders = {
            Robolectric.setupContentProvider(InitializationProvider::class.java, it.packageName + ".androidx-startup")
        }).get()
        println("${activity.title} shows: " + shownTexts(activity.window.decorView).joinToString(" | "))
    }

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
