package ddu.app.forzahorizon4tracker.tools.flipper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager

/**
 * Keeps the folders that the user granted through the system's folder picker, each under a name,
 * in the app's shared preferences.
 */
class StorageManagerCompat(context: Context) {
    private val pref = PreferenceManager.getDefaultSharedPreferences(context)

    fun getRoot(name: String): Root? = pref.getString(ROOT_KEY + name, null)?.let { Root(Uri.parse(it)) }

    /**
     * Keeps the tree that the picker's result grants under name, taking its persistable
     * permission so that the grant outlives the app's process.
     */
    fun addRoot(context: Context, name: String, data: Intent): Root? {
        val uri = data.data ?: return null
        context.contentResolver.takePersistableUriPermission(uri, PERMISSIONS)
        pref.edit().putString(ROOT_KEY + name, uri.toString()).apply()
        return Root(uri)
    }

    fun deleteRoot(name: String) {
        pref.edit().remove(ROOT_KEY + name).apply()
    }

    /**
     * The intent that asks the user for a folder.
     */
    fun requireExternalAccess(context: Context): Intent? =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(PERMISSIONS or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

    companion object {
        private const val ROOT_KEY = "storage_root_"
        private const val PERMISSIONS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }
}
