package ddu.app.forzahorizon4tracker.tools.flipper

import androidx.documentfile.provider.DocumentFile

object DocumentFileCompat {

    /**
     * The file of that name in dir, or null; a null mimeType matches any type.
     */
    fun peekFile(dir: DocumentFile, name: String, mimeType: String?): DocumentFile? =
        dir.findFile(name)?.takeIf { mimeType == null || it.type == mimeType }

    /**
     * The file of that name in dir, created when missing.
     */
    fun getFile(dir: DocumentFile, name: String, mimeType: String): DocumentFile? =
        peekFile(dir, name, null) ?: dir.createFile(mimeType, name)
}
