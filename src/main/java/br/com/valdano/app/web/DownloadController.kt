/*
 * Turns a data: URL from the page into a file in the app's external Downloads directory, then
 * offers to open it. saveDataUrl passes parsing and writing to write, which works out the bytes
 * and MIME type and gets the file name from safeName. Any exception in that step becomes a toast.
 * On success the file is shared through FileProvider as a content URI, and open views it with a
 * read grant.
 */
package br.com.valdano.app.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File

/** Saves the files that the page hands over as data: URLs into the app's Downloads folder. */
class DownloadController(private val activity: Activity) {
    fun saveDataUrl(dataUrl: String, suggestedName: String) {
        // A malformed URL or payload saves nothing.
        val saved = runCatching { write(dataUrl, suggestedName) }.getOrNull()
        if (saved == null) {
            Toast.makeText(activity, "Não foi possível salvar o arquivo.", Toast.LENGTH_LONG).show()
            return
        }
        val (file, mimeType) = saved
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
        AlertDialog.Builder(activity)
            .setTitle("Arquivo salvo")
            .setMessage("${file.name} foi salvo em Downloads.")
            .setPositiveButton("Abrir") { _, _ -> open(uri, mimeType) }
            .setNegativeButton("Fechar", null)
            .show()
    }

    private fun write(dataUrl: String, suggestedName: String): Pair<File, String> {
        // data:[<mime type>][;base64],<data>
        require(dataUrl.startsWith("data:", ignoreCase = true))
        val comma = dataUrl.indexOf(',')
        // indexOf gives -1 when there is no comma, so a URL with a header and no data is rejected.
        require(comma > 0)
        // Example: in data:text/plain;base64,… the comma is at index 22, so the header is
        // text/plain;base64 and the type is text/plain. With data:,a%20b the header is empty, the
        // type falls back to text/plain, and the payload is percent-decoded to "a b".
        val header = dataUrl.substring(5, comma)
        val payload = dataUrl.substring(comma + 1)
        val mimeType = header.substringBefore(';').ifBlank { "text/plain" }.lowercase()
        val bytes = if (header.endsWith(";base64", ignoreCase = true)) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            Uri.decode(payload).toByteArray()
        }
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!, safeName(suggestedName, mimeType))
        // An existing file with the same name is overwritten.
        file.writeBytes(bytes)
        return file to mimeType
    }

    // Keeps only the last path segment and plain characters, so a name cannot leave the folder.
    private fun safeName(suggestedName: String, mimeType: String): String {
        // \w matches only ASCII letters, digits and underscore here, so relatório.pdf becomes
        // relat_rio.pdf. A name made only of dots and spaces, such as "..", ends up empty and gets
        // a generated name.
        val name = suggestedName.substringAfterLast('/').replace(Regex("[^\\w.\\- ]"), "_").trim('.', ' ')
        if (name.isNotEmpty()) return name
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        return "valdano-${System.currentTimeMillis()}.$extension"
    }

    private fun open(uri: Uri, mimeType: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Nenhum app consegue abrir este arquivo.", Toast.LENGTH_LONG).show()
        }
    }
}
