package br.com.valdano.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's part of an Android start, which Robolectric leaves out: the providers first (here a
 * test WorkManager, as the startup provider would set up), then the manifest's Application, then
 * the activity for intent, or the manifest's LAUNCHER activity.
 */
fun startApp(
    intent: Intent? = null,
    installProviders: (Application) -> Unit = {
        WorkManagerTestInitHelper.initializeTestWorkManager(it, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
): ActivityController<out Activity> {
    val context = RuntimeEnvironment.getApplication()
    // A new process starts with empty caches; this one keeps FileProvider's from the last test.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    installProviders(context)
    // className names robolectric.properties' plain Application; name keeps the manifest's.
    val name = context.packageManager.getApplicationInfo(context.packageName, 0).name
    val application = Class.forName(name).getDeclaredConstructor().newInstance() as Application
    ReflectionHelpers.callInstanceMethod<Any>(application, "attach", ClassParameter.from(Context::class.java, context))
    application.onCreate()
    val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
}

/** A WebView request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
