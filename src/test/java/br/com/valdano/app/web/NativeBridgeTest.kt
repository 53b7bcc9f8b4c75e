package br.com.valdano.app.web

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.valdano.app.MainActivity
import br.com.valdano.app.R
import br.com.valdano.app.startApp
import com.google.zxing.client.android.Intents
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Drives the bridge that MainActivity registers, as the portal's pages call it. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val activity = startApp().get() as MainActivity
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as NativeBridge

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun unreadNotificationsFromThePageArePosted() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        webView.loadUrl("https://portal.example/dashboard.php")
        bridge.syncNotifications("""[{"id": 1, "title": "Antigo"}]""")
        bridge.syncNotifications("""[{"id": 1, "title": "Antigo"}, {"id": 2, "title": "Novo pedido"}]""")
        idle()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Novo pedido"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun fileFromThePageIsSavedAndCanBeOpened() {
        webView.loadUrl("https://portal.example/dashboard.php?page=reports")
        bridge.saveDataUrl("data:text/plain;base64,T2zDoSwgbXVuZG8h", "nota.txt")
        idle()
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("Olá, mundo!", File(folder, "nota.txt").readText())
        confirmDialog()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://br.com.valdano.app.files/downloads/nota.txt", open.data.toString())
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun scan(resultCode: Int, contents: String?) {
        webView.loadUrl("https://portal.example/dashboard.php")
        bridge.scanQr()
        idle()
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.component!!.className)
        shadowOf(activity).receiveResult(scanner, resultCode, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test
    fun scannedInviteOpensInTheApp() {
        val invite = "https://portal.example/company_join.php?company_id=42&token=abc"
        scan(Activity.RESULT_OK, invite)
        assertEquals(invite, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun otherCodesAreRefusedAndCancelDoesNothing() {
        scan(Activity.RESULT_CANCELED, null)
        assertNull(ShadowToast.getLatestToast())
        scan(Activity.RESULT_OK, "https://elsewhere.example/company_join.php?company_id=42&token=abc")
        assertEquals("https://portal.example/dashboard.php", shadowOf(webView).lastLoadedUrl)
        assertEquals("Este código não é um convite válido.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedLoginIsFilledBehindTheBiometricPrompt() {
        webView.loadUrl("https://portal.example/login.php")
        bridge.saveCredential("https://portal.example", "ana@valdano.com", "se\"nha")
        idle()
        confirmDialog()
        bridge.requestCredential("https://portal.example", true)
        idle()
        val filled = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(filled.endsWith("(\"ana@valdano.com\", \"se\\\"nha\", true);"))

        assertFalse(bridge.biometricEnabled())
        bridge.setBiometricEnabled(true)
        idle()
        assertTrue(bridge.biometricEnabled())
        webView.evaluateJavascript("", null)
        bridge.requestCredential("https://portal.example", false)
        idle()
        val prompt = ViewModelProvider(activity)[BiometricViewModel::class.java]
        val callback = ReflectionHelpers.callInstanceMethod<BiometricPrompt.AuthenticationCallback>(prompt, "getClientCallback")
        callback.onAuthenticationFailed()
        callback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelado")
        assertEquals("", shadowOf(webView).lastEvaluatedJavascript)
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            from(BiometricPrompt.CryptoObject::class.java, null), from(Int::class.javaPrimitiveType, 2)))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.endsWith("(\"ana@valdano.com\", \"se\\\"nha\", false);"))
    }

    @Test
    fun loginsStayWithTheirOriginAndUntrustedPagesGetNothing() {
        webView.loadUrl("https://portal.example/login.php")
        bridge.saveCredential("https://portal.example", "ana", "senha")
        bridge.saveCredential("https://elsewhere.example", "ana", "senha")
        idle()
        confirmDialog()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        bridge.requestCredential("https://elsewhere.example", true)
        webView.loadUrl("http://portal.example/login.php")
        bridge.requestCredential("https://portal.example", true)
        bridge.requestCredential("http://portal.example", true)
        bridge.setBiometricEnabled(true)
        bridge.saveDataUrl("data:,x", "x.txt")
        bridge.scanQr()
        idle()
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        assertFalse(bridge.biometricEnabled())
        assertNull(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()?.firstOrNull())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
