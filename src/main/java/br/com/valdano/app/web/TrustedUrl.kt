/*
 * Classifies URIs for the web layer: a host allow-list under https, an http-to-https upgrade for
 * the same hosts, and checks for APK links, WhatsApp links, embeddable external pages, link
 * resolution, purchase pages and company invites. String overloads parse first and turn any parse
 * failure into false or null.
 */
package br.com.valdano.app.web

import android.net.Uri
import java.util.Locale

object TrustedUrl {
    private val trustedHosts = setOf("portal.example", "www.portal.example")

    /**
     * Hosts are lowercased with Locale.ROOT so matching does not depend on the device language;
     * the port is not checked.
     */
    fun isTrusted(uri: Uri?): Boolean {
        return uri != null &&
            uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase(Locale.ROOT) in trustedHosts
    }

    fun isTrusted(url: String?): Boolean {
        return runCatching { isTrusted(Uri.parse(url)) }.getOrDefault(false)
    }

    fun upgradeTrustedHttp(uri: Uri): Uri? {
        if (!uri.scheme.equals("http", ignoreCase = true)) return null
        if (uri.host?.lowercase(Locale.ROOT) !in trustedHosts) return null
        return uri.buildUpon().scheme("https").build()
    }

    /**
     * Looks only at the last path segment, so /f/app.apk?v=2 counts and /app.apk/ does not.
     */
    fun isApk(uri: Uri): Boolean = uri.lastPathSegment?.endsWith(".apk", ignoreCase = true) == true

    fun isWhatsApp(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme == "whatsapp") return true
        if (scheme != "https") return false
        return uri.host?.lowercase(Locale.ROOT) in setOf("", "api.whatsapp.com", "web.whatsapp.com")
    }

    fun shouldEmbedExternal(uri: Uri, currentUrl: String?): Boolean {
        if (!uri.scheme.equals("https", ignoreCase = true) || isWhatsApp(uri)) return false
        if (uri.host?.lowercase(Locale.ROOT) in setOf("play.google.com", "apps.apple.com")) return false
        // The page path must equal "/dashboard.php" exactly, unlike the endsWith test in
        // isDigitalPurchasePage.
        val current = runCatching { Uri.parse(currentUrl) }.getOrNull() ?: return false
        return isTrusted(current) &&
            current.path == "/dashboard.php" &&
            current.getQueryParameter("page") in setOf("banks", "new_area")
    }

    fun resolveTrustedLink(raw: String?): Uri? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        val uri = runCatching { Uri.parse(value) }.getOrNull()
        if (uri != null && uri.isAbsolute) {
            // Absolute links are never retried as relative ones; they pass or return null.
            return uri.takeIf(::isTrusted)
        }
        // Relative links are resolved against the site root
        return runCatching {
            Uri.parse("https://portal.example/" + value)
        }.getOrNull()?.takeIf(::isTrusted)
    }

    fun isDigitalPurchasePage(url: String?): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return isTrusted(uri) && uri.path?.endsWith("/dashboard.php") == true &&
            uri.getQueryParameter("page") in setOf("plans", "subscriptions")
    }

    fun validatedCompanyInvite(raw: String): Uri? {
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        if (!isTrusted(uri) || uri.path != "/company_join.php") return null
        val companyId = uri.getQueryParameter("company_id")
        val token = uri.getQueryParameter("token")
        // The digits-only test is followed by toLongOrNull, which also rejects digit strings too
        // long for a Long, such as twenty nines.
        if (companyId.isNullOrBlank() || !companyId.all(Char::isDigit)) return null
        if (companyId.toLongOrNull() == null) return null
        // The token only has to be non-blank and at most 512 characters; the parsed URI is
        // returned unchanged.
        if (token.isNullOrBlank() || token.length > 512) return null
        return uri
    }
}
