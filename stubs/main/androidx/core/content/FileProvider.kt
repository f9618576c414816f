/*
 * Stand-in for androidx.core's FileProvider (androidx is not served here): maps a file under one
 * of the roots named in the provider's android.support.FILE_PROVIDER_PATHS meta-data to
 * content://<authority>/<name>/<path below the root>. Serves no content itself.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri

import org.xmlpull.v1.XmlPullParser

import java.io.File

open class FileProvider : ContentProvider() {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val path = file.canonicalPath
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these three tags count, and the first containing root wins; the real class
                // also reads tags such as external-path and picks the longest matching root.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                val root = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalPath
                if (path.startsWith("$root/")) {
                    val name = parser.getAttributeValue(null, "name")
                    return Uri.parse("content://$authority/${Uri.encode(name)}/${Uri.encode(path.substring(root.length + 1), "/")}")
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }

    override fun onCreate() = true
    /**
     * Null here, where the real class gives a MIME type from the extension.
     */
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
