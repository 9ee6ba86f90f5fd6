/*
 * Shares text or a PDF through the system chooser. It also writes bytes to an "ext" folder under
 * app-specific external storage and returns a FileProvider content URI for that file. For a PDF,
 * share decodes a Base64 payload, saves it with saveToFile and attaches the URI with read
 * permission. For other types it decodes the Base64 as UTF-16LE text and sends it inline.
 */
package com.rm.vcj.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.rm.vcj.BuildConfig
import java.io.File
import java.nio.charset.StandardCharsets

class ShareIntentBuilder(val context: Context) {

    companion object {
        const val TXT = "text/plain"
        const val PDF = "application/pdf"
    }

    fun share(text: String, contentType: String = TXT, title: String? = null) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = contentType

            when (contentType) {
                PDF -> {
                    // Takes the text after the first "base64,", so a data URL prefix is removed;
                    // plain Base64 with no marker is used whole.
                    val bytes = text.split("base64,", limit = 2).last()
                        .let { Base64.decode(it, Base64.DEFAULT) }

                    // With no title, the file is named "share.pdf".
                    val uri = saveToFile(bytes, "${title ?: "share"}.pdf")
                    putExtra(Intent.EXTRA_STREAM, uri)
                    data = uri
                    // Lets the app the user picks read the content URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                else -> {
                    // Non-PDF payloads must be Base64 of UTF-16LE bytes.
                    val value = Base64.decode(text, Base64.DEFAULT)
                        .toString(StandardCharsets.UTF_16LE)

                    putExtra(Intent.EXTRA_SUBJECT, title ?: "")
                    putExtra(Intent.EXTRA_TEXT, value)
                }
            }

            if (title != null) {
                putExtra(Intent.EXTRA_TITLE, title)
            }
        }

        context.startActivity(Intent.createChooser(intent, title))
    }

    fun saveToFile(text: String, fileName: String): Uri {
        return saveToFile(text.toByteArray(), fileName)
    }

    fun saveToFile(bytes: ByteArray, fileName: String): Uri {
        val baseDir = File(context.getExternalFilesDir(null), "ext")

        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }

        val file = File(baseDir, fileName)

        // Any existing file with the same name is overwritten.
        file.outputStream().use { output ->
            output.write(bytes)
        }

        // FileProvider needs this authority to match a provider declared for the app, and that
        // provider must expose this folder.
        return FileProvider.getUriForFile(
            context,
            "${BuildConfig.APPLICATION_ID}.provider",
            file
        )
    }
}
