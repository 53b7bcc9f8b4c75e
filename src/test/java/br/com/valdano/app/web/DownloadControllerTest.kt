package br.com.valdano.app.web

import android.os.Environment
import br.com.valdano.app.startApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadControllerTest {
    private val activity = startApp().get()
    private val downloads = DownloadController(activity)
    private val folder get() = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Test
    fun namesAreMadeSafeAndPlainPayloadsDecoded() {
        downloads.saveDataUrl("data:,a%20b", "../../outra/pasta/recibo.txt")
        assertEquals("a b", File(folder, "recibo.txt").readText())
        downloads.saveDataUrl("data:application/pdf;base64,JVBERg==", "")
        assertEquals("%PDF", folder.listFiles()!!.single { it.name.endsWith(".pdf") }.readText())
    }

    @Test
    fun malformedDataUrlSavesNothing() {
        downloads.saveDataUrl("data:text/plain;base64,T", "a.txt")
        downloads.saveDataUrl("data:text/plain;base64", "c.txt")
        downloads.saveDataUrl("https://portal.example/a.txt", "b.txt")
        assertEquals(0, folder.listFiles()?.size ?: 0)
        assertEquals("Não foi possível salvar o arquivo.", ShadowToast.getTextOfLatestToast())
    }
}
