// Stand-in for Android's media provider (authority "media"; Robolectric has none): one SQLite table
// of files whose bytes lie on disk under their row id. Pending rows are hidden from queries.
package media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.filesDir, "media").apply { mkdirs() }
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY, ${MediaColumns.DISPLAY_NAME} TEXT, " +
            "${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, ${MediaColumns.IS_PENDING} INTEGER DEFAULT 0, " +
            "${MediaColumns.SIZE} INTEGER DEFAULT 0, ${MediaColumns.DATE_MODIFIED} INTEGER)")
        return true
    }

    private fun file(uri: Uri) = File(dir, ContentUris.parseId(uri).toString())

    /** Size and modification time (seconds) follow the file, as the media scanner would set them. */
    private fun stamp(values: ContentValues, file: File) = ContentValues(values).apply {
        put(MediaColumns.SIZE, file.length())
        put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
    }

    /**
     * The uri is ignored, so an item uri still queries every row that is not pending, where
     * Android's media provider limits the query to that item's row.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("files", projection, "${MediaColumns.IS_PENDING} = 0" + (selection?.let { " AND ($it)" } ?: ""),
            args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("files", null, stamp(values!!, File("")))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", stamp(values!!, file(uri)), "${MediaColumns._ID} = ?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        file(uri).delete()
        return db.delete("files", "${MediaColumns._ID} = ?", arrayOf(ContentUris.parseId(uri).toString()))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Gives null for every uri, unlike Android's media provider, which returns the item's MIME
     * type.
     */
    override fun getType(uri: Uri): String? = null
}
