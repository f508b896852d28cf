// Stand-in for androidx.core.content.FileProvider (androidx.core is not served here): shares files
// under the roots that the provider's FILE_PROVIDER_PATHS meta-data names (cache-path, files-path)
// as content://<authority>/<name>/<relative path> URIs, and opens them again for readers.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

/**
 * Resolves content URIs to files under the roots named in the provider's path meta-data. Unlike
 * androidx, it reads only cache-path and files-path roots.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileFor(context!!, uri)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Always octet-stream here; androidx guesses the type from the file extension.
     */
    override fun getType(uri: Uri): String = "application/octet-stream"
    /**
     * Null here; androidx returns a cursor with display name and size.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    /**
     * androidx throws UnsupportedOperationException on insert and update; this stub returns null
     * and 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (fileFor(context!!, uri).delete()) 1 else 0

    companion object {
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.canonicalPath + File.separator) }?.toPair()
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val rel = path.substring(root.canonicalPath.length + 1)
            return Uri.Builder().scheme("content").authority(authority).appendPath(name).appendEncodedPath(Uri.encode(rel, "/")).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context, uri.authority!!)[segments.firstOrNull()] ?: throw FileNotFoundException("$uri")
            val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
            if (!file.path.startsWith(root.canonicalPath)) throw SecurityException("$uri")
            return file
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val out = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val base = when (xml.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                out[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path").orEmpty())
            }
            return out
        }
    }
}
