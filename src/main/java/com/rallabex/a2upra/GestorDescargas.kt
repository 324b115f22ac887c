/*
 * Hands a WebView download to the system DownloadManager, which saves the file into the public
 * Downloads folder and shows a notification when it completes, then shows the user a toast.
 */
package com.rallabex.a2upra

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

class GestorDescargas(private val context: Context) {

    fun descargar(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        // The name comes from the Content-Disposition header, the URL and the MIME type:
        // attachment; filename="informe.pdf" gives informe.pdf.
        val nombreArchivo = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val solicitud =
                DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    // The page's session goes with the download.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    addRequestHeader("User-Agent", userAgent)
                    setTitle(nombreArchivo)
                    setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreArchivo)
                }
        val gestor = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once and the system service runs the download, so the toast only
        // means it was queued.
        gestor.enqueue(solicitud)
        Toast.makeText(context, "Descargando $nombreArchivo", Toast.LENGTH_SHORT).show()
    }
}
