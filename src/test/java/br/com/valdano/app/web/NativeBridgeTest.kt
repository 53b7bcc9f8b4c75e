/*
 * Calls the bridge registered in MainActivity's WebView the way the portal's pages would. It
 * checks notifications, saved files, the scanner, saved logins and the biometric switch. Each test
 * first loads a page into the WebView and checks the bridge's effects only after idle() runs the
 * main looper. Dialogs are answered with confirm(), the scanner's result is fed back through the
 * activity's shadow, and the biometric prompt's callback is fetched from its view model and called
 * directly.
 */
package br.com.valdano.app.web

import android.Manifest
import android.app.Activity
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
import br.com.valdano.app.postedTitles
import br.com.valdano.app.startApp
import com.google.zxing.client.android.Intents
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Drives the bridge that MainActivity registers, as the portal's pages call it. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val activity = run {
        // Allowed notifications: no permission request stands between the page and the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startApp().get() as MainActivity
    }
    private val webView: WebView = activity.findViewById(R.id.webView)
    /**
     * The same instance MainActivity registered, looked up by its public name.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as NativeBridge
    private val downloads get() = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    /**
     * The last script the activity ran in the WebView, or null when none has run.
     */
    private val script get() = shadowOf(webView).lastEvaluatedJavascript

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun unreadNotificationsFromThePageArePosted() {
        webView.loadUrl("https://portal.example/dashboard.php")
        bridge.syncNotifications("""[{"id": 1, "title": "Antigo"}]""")
        bridge.syncNotifications("""[{"id": 1, "title": "Antigo"}, {"id": 2, "title": "Novo pedido"}]""")
        idle()
        // The ready notice comes from the start, since notifications are allowed. Id 1 was already
        // present at the first sync, so only the new one is posted.
        assertEquals(listOf("Notificações ativadas", "Novo pedido"), postedTitles())
    }

    @Test
    fun fileFromThePageIsSavedAndCanBeOpened() {
        webView.loadUrl("https://portal.example/dashboard.php?page=reports")
        bridge.saveDataUrl("data:text/plain;base64,T2zDoSwgbXVuZG8h", "nota.txt")
        idle()
        assertEquals("Olá, mundo!", File(downloads, "nota.txt").readText())
        confirm()
        val open = shadowOf(activity).nextStartedActivity
        // The content URI that FileProvider built for the saved file. The view intent carries a
        // read grant so the viewing app can open it.
        assertEquals("content://br.com.valdano.app.files/downloads/nota.txt", open.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun malformedUrlsSaveNothingAndNamesAreMadeSafe() {
        webView.loadUrl("https://portal.example/dashboard.php")
        // The one-character base64 payload fails to decode, the second URL has no comma, and the
        // third is not a data: URL. None of them writes a file, and each ends in the failure
        // toast.
        bridge.saveDataUrl("data:text/plain;base64,T", "a.txt")
        bridge.saveDataUrl("data:text/plain;base64", "b.txt")
        bridge.saveDataUrl("https://portal.example/c.txt", "c.txt")
        idle()
        assertNull(downloads.listFiles()?.firstOrNull())
        assertEquals("Não foi possível salvar o arquivo.", ShadowToast.getTextOfLatestToast())
        // Only the last path segment of the name is kept. The empty header falls back to
        // text/plain, and the payload is percent-decoded.
        bridge.saveDataUrl("data:,a%20b", "../../outra/recibo.txt")
        // An empty name gets a generated one, with the extension the MIME type maps to.
        bridge.saveDataUrl("data:application/pdf;base64,JVBERg==", "")
        idle()
        assertEquals("a b", File(downloads, "recibo.txt").readText())
        assertEquals("%PDF", downloads.listFiles()!!.single { it.name.endsWith(".pdf") }.readText())
    }

    private fun scan(resultCode: Int, contents: String?) {
        webView.loadUrl("https://portal.example/dashboard.php")
        bridge.scanQr()
        idle()
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        // The scan result goes back to the activity as the scanner would send it; null contents
        // are read as a cancel.
        shadowOf(activity).receiveResult(scanner, resultCode, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test
    fun scannedInviteOpensInTheApp() {
        scan(Activity.RESULT_OK, "https://portal.example/company_join.php?company_id=42&token=abc")
        assertEquals("https://portal.example/company_join.php?company_id=42&token=abc", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun otherCodesAreRefusedAndCancelDoesNothing() {
        scan(Activity.RESULT_CANCELED, null)
        assertNull(ShadowToast.getLatestToast())
        // Only the company id differs from the valid invite, and that is enough for the check to
        // reject it. The loaded page stays and the toast is shown.
        scan(Activity.RESULT_OK, "https://portal.example/company_join.php?company_id=abc&token=abc")
        assertEquals("https://portal.example/dashboard.php", shadowOf(webView).lastLoadedUrl)
        assertEquals("Este código não é um convite válido.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedLoginIsFilledBehindTheBiometricPrompt() {
        webView.loadUrl("https://portal.example/login.php")
        // The quote inside the password checks that the value reaches the script as a JSON string
        // literal.
        bridge.saveCredential("https://portal.example", "ana@valdano.com", "se\"nha")
        idle()
        confirm()
        bridge.requestCredential("https://portal.example", true)
        idle()
        // With the switch off the form fills at once, and the trailing true asks for submission.
        assertTrue(script.endsWith("""("ana@valdano.com", "se\"nha", true);"""))

        bridge.setBiometricEnabled(true)
        idle()
        assertTrue(bridge.biometricEnabled())
        // With the switch on, the request only opens the prompt; no script runs until
        // authentication succeeds.
        bridge.requestCredential("https://portal.example", false)
        idle()
        val prompt = ViewModelProvider(activity)[BiometricViewModel::class.java]
        val callback = ReflectionHelpers.callInstanceMethod<BiometricPrompt.AuthenticationCallback>(prompt, "getClientCallback")
        callback.onAuthenticationFailed()
        callback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelado")
        // After a failed attempt and a cancel, the last script run is still the one from the first
        // request.
        assertTrue(script.endsWith("true);"))
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            from(BiometricPrompt.CryptoObject::class.java, null), from(Int::class.javaPrimitiveType, 2)))
        // Success runs the fill for this request, with autoSubmit false.
        assertTrue(script.endsWith("false);"))
    }

    @Test
    fun loginsStayWithTheirOriginAndUntrustedPagesGetNothing() {
        webView.loadUrl("https://portal.example/login.php")
        // A save for an origin other than the loaded page's shows no dialog; only the portal's own
        // save asks.
        bridge.saveCredential("https://elsewhere.example", "ana", "senha")
        bridge.saveCredential("https://portal.example", "ana", "senha")
        idle()
        confirm()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        bridge.requestCredential("https://elsewhere.example", true)
        // From a plain-http portal page, no bridge call has any effect: no script, no switch
        // change, no file and no scanner.
        webView.loadUrl("http://portal.example/login.php")
        bridge.requestCredential("https://portal.example", true)
        bridge.setBiometricEnabled(true)
        bridge.saveDataUrl("data:,x", "x.txt")
        bridge.scanQr()
        idle()
        assertNull(script)
        assertFalse(bridge.biometricEnabled())
        assertNull(downloads.listFiles()?.firstOrNull())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
