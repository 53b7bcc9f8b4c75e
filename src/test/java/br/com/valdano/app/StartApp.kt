package br.com.valdano.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test suite): starts the app in Robolectric as Android
 * does, with the manifest's real startup provider, and prints what its first screen shows.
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
