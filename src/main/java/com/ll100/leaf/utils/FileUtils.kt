/*
 * Provides file helpers that accept null paths, and copies content behind a Uri into a new temp
 * file under a given directory. copyUriToPath and copyUriToFile go through createTempFile and then
 * copyStream, which closes both streams after copying.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    fun deleteFileAt(path: String?) {
        if (path == null) {
            return
        }
        val file = File(path)
        deleteFile(file)
    }

    fun getFileLength(path: String?): Long {
        if (path == null) {
            // A null path counts as length 0; File.length also returns 0 for a file that does not
            // exist.
            return 0L
        }
        val file = File(path)
        return file.length()
    }

    fun deleteFile(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    fun copyUriToPath(context: Context, uri: Uri, baseDir: File): String {
        return copyUriToFile(context, uri, baseDir).absolutePath
    }

    fun createTempFile(suffix: String, dir: File): File {
        // Creates any missing parent directories first, so createTempFile does not fail on a
        // directory that does not exist yet.
        dir.mkdirs()
        return File.createTempFile("leaf-", suffix, dir)
    }

    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        // Closes both streams here, so callers must not use them afterwards.
        input.copyTo(output)
        input.close()
        output.close()
    }

    fun copyUriToFile(context: Context, uri: Uri, baseDir: File): File {
        val type = context.contentResolver.getType(uri)

        // The extension comes from the Uri's MIME type, so image/png gives ".png". An unknown type
        // makes getExtensionFromMimeType return null, and the interpolated suffix becomes ".null".
        val tempFile = createTempFile(".${MimeTypeMap.getSingleton().getExtensionFromMimeType(type)}", baseDir)

        val `in` = context.contentResolver.openInputStream(uri)
        val out = FileOutputStream(tempFile)
        copyStream(`in`, out)

        return tempFile
    }
}
