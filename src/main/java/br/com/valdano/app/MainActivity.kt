/*
 * Hosts the portal in a WebView behind a welcome screen and connects it to native features.
 * onCreate sets up the WebView, registers the page bridge with callbacks into this activity, wires
 * the buttons, handles the notification permission and opens any link the starting intent carries.
 * Every load goes through load, which shows the loading overlay; PortalClient hides it when a page
 * finishes, or swaps in the error screen when the page itself fails. Saved logins and the
 * biometric switch share one private preferences file.
 */
package br.com.valdano.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.view.isVisible
import br.com.valdano.app.databinding.ActivityMainBinding
import br.com.valdano.app.web.DownloadController
import br.com.valdano.app.web.NativeBridge
import br.com.valdano.app.web.TrustedUrl
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject

/** The welcome screen, then the portal in a WebView with its own loading and error screens. */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Holds one username and one password per origin, plus the biometric switch; the file is
     * opened on first use.
     */
    private val logins by lazy { getSharedPreferences(LOGINS, MODE_PRIVATE) }

    // The page that last failed to load, loaded again by the retry button.
    private var failedUrl: String? = null

    /**
     * Registered while the activity is built, because the Activity Result API needs registration
     * before the activity starts. A refusal posts nothing.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) NotificationController(this).showReadyOnce()
    }

    // A cancelled scan has no contents and does nothing.
    private val inviteScanner = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@registerForActivityResult
        // Only contents that pass the invite check are loaded; any other code, link or text gets
        // the toast instead.
        val invite = TrustedUrl.validatedCompanyInvite(contents)
        if (invite != null) {
            load(invite.toString())
        } else {
            Toast.makeText(this, "Este código não é um convite válido.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = PortalClient()
        val notifications = NotificationController(this)
        // Each callback lets a page reach this activity. Scanning starts the QR scanner, and a
        // sync makes sure the channel exists before posting. The credential and biometric calls
        // use the same preferences as the login helpers below.
        val bridge = NativeBridge(
            binding.webView,
            DownloadController(this),
            onScanQr = { inviteScanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)) },
            onSyncNotifications = { notifications.ensureChannel(); notifications.syncUnread(it) },
            onCredentialCandidate = ::offerToSaveLogin,
            onCredentialRequest = ::fillSavedLogin,
            onBiometricEnabled = { logins.getBoolean(KEY_BIOMETRIC, false) },
            onBiometricChange = { logins.edit().putBoolean(KEY_BIOMETRIC, it).apply() }
        )
        binding.webView.addJavascriptInterface(bridge, BRIDGE_NAME)

        // BASE_URL is used as a prefix, so it ends with a slash; with the test build's value this
        // loads login.php at the portal root.
        binding.enterButton.setOnClickListener { load(BuildConfig.BASE_URL + "login.php") }
        binding.createAccountButton.setOnClickListener { load(BuildConfig.BASE_URL + "register.php") }
        binding.discoverButton.setOnClickListener { load(BuildConfig.BASE_URL) }
        binding.retryButton.setOnClickListener { failedUrl?.let(::load) }

        // The channel is created before the permission is asked for, so it exists even when the
        // user refuses.
        notifications.ensureChannel()
        if (notifications.canNotify()) {
            notifications.showReadyOnce()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs last, so a link from the starting intent loads into a WebView that is already set
        // up.
        openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    // Runs a sync soon after the user leaves the app.
    override fun onStop() {
        super.onStop()
        NotificationBackgroundScheduler.enqueueNow(this)
    }

    // A notification's link opens in the app when it is trusted.
    private fun openLink(intent: Intent) {
        // A launcher start has no VIEW action and is ignored. A link that does not resolve as
        // trusted yields null and loads nothing.
        if (intent.action != Intent.ACTION_VIEW) return
        TrustedUrl.resolveTrustedLink(intent.dataString)?.let { load(it.toString()) }
    }

    // Returns true: the WebView does not load the link itself. A link no app opens is dropped.
    private fun openOutside(uri: Uri): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }

    /**
     * The overlay is shown before the load starts and covers the page until onPageFinished or
     * showError hides it.
     */
    private fun load(url: String) {
        binding.welcomeState.isVisible = false
        binding.errorState.isVisible = false
        binding.loadingOverlay.isVisible = true
        binding.webView.loadUrl(url)
    }

    private fun showError(url: String, title: Int, message: Int) {
        // Kept for the retry button, which reloads this page rather than the one first asked for.
        failedUrl = url
        binding.errorTitle.setText(title)
        binding.errorMessage.setText(message)
        binding.loadingOverlay.isVisible = false
        binding.errorState.isVisible = true
    }

    // The login is kept for its origin, replacing an earlier one.
    private fun offerToSaveLogin(origin: String, username: String, password: String) {
        // Nothing is written until the user taps Salvar. The keys are user:<origin> and
        // password:<origin>.
        AlertDialog.Builder(this)
            .setTitle("Salvar login?")
            .setMessage("Salvar o login de $username neste aparelho?")
            .setPositiveButton("Salvar") { _, _ ->
                logins.edit().putString("user:$origin", username).putString("password:$origin", password).apply()
            }
            .setNegativeButton("Agora não", null)
            .show()
    }

    /**
     * Both values must be saved for the origin, or nothing is filled and no prompt appears.
     * FILL_LOGIN's three %s take the quoted username, the quoted password and autoSubmit, so with
     * autoSubmit true the script ends in "…", true);.
     */
    private fun fillSavedLogin(origin: String, autoSubmit: Boolean) {
        val username = logins.getString("user:$origin", null) ?: return
        val password = logins.getString("password:$origin", null) ?: return
        // As JSON string literals, the values cannot end the script's strings.
        val fill = {
            val script = FILL_LOGIN.format(JSONObject.quote(username), JSONObject.quote(password), autoSubmit)
            binding.webView.evaluateJavascript(script, null)
        }
        // With the switch off, the form is filled at once and no prompt is shown.
        if (!logins.getBoolean(KEY_BIOMETRIC, false)) return fill()
        // A failed or cancelled prompt fills nothing.
        BiometricPrompt(this, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = fill()
        }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Entrar no ValdaNo").setNegativeButtonText("Cancelar").build())
    }

    /**
     * Returning true from shouldOverrideUrlLoading stops the WebView from loading the link;
     * returning false lets it load in place.
     */
    private inner class PortalClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Checked before trust, so a WhatsApp link or an APK opens outside even when it is on
            // the portal's own host.
            if (TrustedUrl.isWhatsApp(uri) || TrustedUrl.isApk(uri)) return openOutside(uri)
            // A Play Store build does not show digital purchases.
            if (TrustedUrl.isTrusted(uri)) return BuildConfig.PLAY_STORE_BUILD && TrustedUrl.isDigitalPurchasePage(uri.toString())
            // A plain-http link to a trusted host is not followed as asked; the upgraded address
            // is loaded instead.
            TrustedUrl.upgradeTrustedHttp(uri)?.let {
                view.loadUrl(it.toString())
                return true
            }
            // shouldEmbedExternal judges the link against the current page. If it says yes, the
            // method returns false and the page loads in place; otherwise the link opens outside
            // and the method returns true.
            return !TrustedUrl.shouldEmbedExternal(uri, view.url) && openOutside(uri)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            binding.loadingOverlay.isVisible = true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            binding.loadingOverlay.isVisible = false
        }

        // Only the page itself decides the screen: a failed image or script leaves it as it is.
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                showError(request.url.toString(), R.string.offline_title, R.string.offline_message)
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // A 4xx page such as a 404 stays on screen as the server sent it; only 500 and up
            // bring up the error screen.
            if (request.isForMainFrame && response.statusCode >= 500) {
                showError(request.url.toString(), R.string.server_error_title, R.string.server_error_message)
            }
        }
    }

    companion object {
        const val BRIDGE_NAME = "ValdaNoAndroid"
        private const val LOGINS = "valdano_logins"
        private const val KEY_BIOMETRIC = "biometric_enabled"

        // Fills the login form around the page's password field and submits it when asked.
        private const val FILL_LOGIN = "(function(user, password, submit) {" +
            "var field = document.querySelector('input[type=password]'); if (!field) return;" +
            "var name = (field.form || document).querySelector('input[type=email], input[type=text]');" +
            "if (name) name.value = user; field.value = password; if (submit && field.form) field.form.requestSubmit();" +
            "})(%s, %s, %s);"
    }
}
