package br.com.valdano.app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import br.com.valdano.app.databinding.ActivityMainBinding
import br.com.valdano.app.web.DownloadController

/**
 * Shows the welcome screen and, once the user picks a way in, runs the portal in a WebView with its
 * own loading and error screens.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var downloads: DownloadController

    // The page that last failed to load, loaded again by the retry button.
    private var failedUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        downloads = DownloadController(this)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = PortalClient()

        binding.enterButton.setOnClickListener { load(BuildConfig.BASE_URL + "login.php") }
        binding.createAccountButton.setOnClickListener { load(BuildConfig.BASE_URL + "register.php") }
        binding.discoverButton.setOnClickListener { load(BuildConfig.BASE_URL) }
        binding.retryButton.setOnClickListener { failedUrl?.let(::load) }
    }

    private fun load(url: String) {
        binding.welcomeState.isVisible = false
        binding.errorState.isVisible = false
        binding.loadingOverlay.isVisible = true
        binding.webView.loadUrl(url)
    }

    private fun showError(url: String, title: Int, message: Int) {
        failedUrl = url
        binding.errorTitle.setText(title)
        binding.errorMessage.setText(message)
        binding.loadingOverlay.isVisible = false
        binding.errorState.isVisible = true
    }

    private inner class PortalClient : WebViewClient() {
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
            if (request.isForMainFrame && response.statusCode >= 500) {
                showError(request.url.toString(), R.string.server_error_title, R.string.server_error_message)
            }
        }
    }
}
