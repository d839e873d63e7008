package ddu.app.forzahorizon4tracker.tools.flipper

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * A folder tree that the user granted, by its document tree uri.
 */
class Root(private val uri: Uri) {

    /**
     * The grant is still held: the tree is among the app's persisted write permissions.
     */
    fun isAccessGranted(context: Context): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }

    fun toRootDirectory(context: Context): DocumentFile? = DocumentFile.fromTreeUri(context, uri)
}
