/*
 * Bridges a Flutter "documents" channel to the shared Documents collection in MediaStore and to
 * APK checks, and binds further channels for printing, PDF and Firebase. Documents calls are
 * dispatched by method name. Listing, lookup, hashing and saving all address files by a
 * RELATIVE_PATH built by getDocumentsPath, and query the one files collection from getFilesUri.
 * Saving inserts a pending row, then writes, syncs and publishes it, and only then removes any
 * same-name file and stale staging copies. checkApkSignature compares an archive's package name
 * and signing digests with the installed app's, while installApk separately hands a file to the
 * system installer.
 */
package com.evlaren.app

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import androidx.core.content.FileProvider

import app.background.BackgroundWorker
import app.background2.SaveFileTask
import app.messaging.MessageSink
import bluetooth.PrinterChannel
import core.FirebaseCorePlugin
import io.flutter.embedding.android.FlutterActivity
import printing.PdfRasterizer

import java.io.File
import java.security.MessageDigest
import java.util.regex.Pattern

class MainActivity : FlutterActivity() {
  @JvmField val apkInstallerDir = "ordine/apk_installer"
  @JvmField val documentsDir = "ordine/documents"

  /**
   * Binds each channel name to one handler; the printer and pdf handlers also get an event sink
   * under their own channel name.
   */
  override fun configureChannels() {
    setHandler("documents", ::onDocumentsCall)
    setHandler("printer", PrinterChannel(this, eventSink("printer")))
    setHandler("pdf", PdfRasterizer(this, eventSink("pdf")))
    setHandler("firebase", FirebaseCorePlugin(applicationContext))
  }

  /** The "documents" channel: plain method names to the functions below; a thrown error becomes the reply. */
  fun onDocumentsCall(method: String, arguments: Map<String, Any?>, reply: MessageSink) {
    // Missing or absent arguments stay null. "list", "checkApk" and "install" force them with !!,
    // so a missing value throws, is caught below and comes back as e.g. "install_failed".
    val folder = arguments["folder"] as String?
    val name = arguments["name"] as String?
    val path = arguments["path"] as String?
    try {
      // "save" and "info" run on new threads, so exceptions raised there never reach this catch
      // and must be replied to by those tasks.
      when (method) {
        "save" -> Thread(SaveFileTask(this, folder, name, arguments["mimeType"] as String?, arguments["bytes"] as ByteArray?,
          arguments["sourcePath"] as String?, reply)).start()
        "list" -> reply.success(listFiles(folder!!))
        "info" -> Thread(BackgroundWorker(this, folder, name, reply, 2)).start()
        "checkApk" -> reply.success(checkApkSignature(File(path!!)))
        "install" -> {
          installApk(path!!)
          reply.success(null)
        }
        else -> reply.notImplemented()
      }
    } catch (e: Exception) {
      reply.error("${method}_failed", e.message, null)
    }
  }

  fun installApk(apkPath: String) {
    val file = File(apkPath)
    if (!file.exists()) throw IllegalArgumentException("APK file not found.")
    // The content URI is built under the authority of this package name plus ".fileprovider", so
    // the installer gets a URI instead of a raw file path.
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    // Hands the package archive to the system installer.
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The read grant lets the installer open the content URI; NEW_TASK lets the installer start
      // as its own task.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(intent)
  }

  fun listFiles(folder: String): ArrayList<Map<String, Any?>> {
    val relativeDir = getDocumentsPath(folder)
    val filesUri = getFilesUri()
    val files = ArrayList<Map<String, Any?>>()
    val projection = arrayOf(
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.RELATIVE_PATH,
      MediaStore.MediaColumns.SIZE,
      MediaStore.MediaColumns.DATE_MODIFIED,
    )
    // The backslash in ESCAPE pairs with escapeLike, which puts a backslash before every %, _ and
    // backslash in the folder.
    val selection: String = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? ESCAPE '\\'"
    // The trailing % makes this a prefix match, so files in subfolders of the folder are listed as
    // well. Wildcards in the folder's own name are escaped and match only themselves.
    val selectionArgs = arrayOf(escapeLike(relativeDir) + "%")
    val sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
    contentResolver.query(
      filesUri,
      projection,
      selection,
      selectionArgs,
      sortOrder,
    )?.use { cursor ->
      val displayNameColumn =
        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
      val relativePathColumn =
        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
      val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
      val dateModifiedColumn =
        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
      while (cursor.moveToNext()) {
        val name = cursor.getString(displayNameColumn)
        val relativePath = cursor.getString(relativePathColumn)
        val documentsPrefix = Environment.DIRECTORY_DOCUMENTS + "/"
        // Strips the Documents prefix, so that "Documents/reports/2024/" is reported as folder
        // "reports/2024" once trimEnd removes the slash.
        val relativeFolder = if (relativePath.startsWith(documentsPrefix)) {
          relativePath.substring(documentsPrefix.length)
        } else {
          relativePath
        }
        files.add(
          mapOf(
            "name" to name,
            "folder" to relativeFolder.trimEnd('/'),
            "sizeBytes" to cursor.getLong(sizeColumn),
            "modifiedMsSinceEpoch" to cursor.getLong(dateModifiedColumn) * 1000L,
          ),
        )
      }
    }
    return files
  }

  fun getFileInfo(folder: String, name: String): Map<String, Any?>? {
    val relativeDir = getDocumentsPath(folder)
    // Resolves through findExistingFile, so a numbered variant such as "report (2).pdf" also
    // answers for "report.pdf"; with neither present the result is null.
    val file = findExistingFile(relativeDir, name) ?: return null
    val (fileUri, _) = file
    val inputStream = contentResolver.openInputStream(fileUri)
      ?: throw IllegalStateException("Could not open the saved file.")
    val digest = MessageDigest.getInstance("SHA-256")
    var size = 0L
    // Hashes and counts in one streaming pass of 64 KiB chunks, so large files never sit whole in
    // memory.
    inputStream.use { stream ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val bytesRead = stream.read(buffer)
        if (bytesRead < 0) break
        digest.update(buffer, 0, bytesRead)
        size += bytesRead
      }
    }
    // Each byte becomes two lowercase hex digits, e.g. 10 → "0a", giving 64 characters for
    // SHA-256.
    val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
    return mapOf(
      "sizeBytes" to size,
      "sha256" to sha256,
    )
  }

  /**
   * Returns a reason string when the archive is rejected and null once every check passes.
   */
  fun checkApkSignature(file: File): String? {
    if (!file.exists()) return null
    val flags = PackageManager.GET_SIGNING_CERTIFICATES
    // From API 33 (TIRAMISU) the flags go through PackageInfoFlags; older versions use the
    // deprecated int overload.
    val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageArchiveInfo(file.path, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageArchiveInfo(file.path, flags)
    } ?: return "the download is not an app package"
    // Only an archive that claims this same package name can be compared further.
    if (archive.packageName != packageName) {
      return "the download is ${archive.packageName}, not $packageName"
    }
    val downloaded = getSigningDigests(archive)
      ?: return "the download's signing certificate could not be read"
    val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageInfo(packageName, flags)
    }
    val current = getSigningDigests(installed)
      ?: return "this app's signing certificate could not be read"
    // Set equality means the order of signers does not matter, but every digest on one side must
    // appear on the other.
    if (downloaded != current) return "the download is not signed with this app's certificate"
    return null
  }

  companion object {
    const val NONE = 0

    /** Read from Java so that reading it initializes this class. */
    @JvmField val initMarker = NONE

    /** Set of SHA-256 fingerprints (hex) of a package's signing certificates,
     * or null if they cannot be read. With multiple signers all of them are
     * used; otherwise only the latest entry of the signing certificate history. */
    @JvmStatic
    fun getSigningDigests(info: PackageInfo): Set<String>? {
      val signingInfo = info.signingInfo ?: return null
      val signers = if (signingInfo.hasMultipleSigners()) {
        signingInfo.apkContentsSigners
      } else {
        signingInfo.signingCertificateHistory?.lastOrNull()?.let { arrayOf(it) }
      }
      if (signers.isNullOrEmpty()) return null
      // A set drops duplicate digests, so repeated certificates compare as one.
      return signers.mapTo(mutableSetOf()) {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
      }
    }

    /**
     * Trimming first and then adding one slash gives the same form for "reports" and "reports/",
     * namely "Documents/reports/", which the RELATIVE_PATH equality queries compare against.
     */
    @JvmStatic
    fun getDocumentsPath(folder: String): String {
      return "${Environment.DIRECTORY_DOCUMENTS}/${folder.trimEnd('/')}/"
    }

    /** Splits a name into the stem and extension; a leading dot (.gitignore) has no
     * extension, since it is not a separator. */
    @JvmStatic
    fun splitExtension(name: String): Pair<String, String> {
      val dot = name.lastIndexOf('.')
      // dot > 0 excludes a leading dot. "report.tar.gz" splits at its last dot into "report.tar"
      // and ".gz".
      return if (dot > 0) name.substring(0, dot) to name.substring(dot) else name to ""
    }

    /** True when [name] is [stem] followed by " (number)" and then [extension]. */
    @JvmStatic
    fun matchesNumberedName(name: String?, stem: String, extension: String): Boolean {
      if (name == null) return false
      val stemPattern = Pattern.quote(stem)
      val extensionPattern = Pattern.quote(extension)
      // Quoting makes dots and brackets in the stem literal, so "report (12).pdf" matches stem
      // "report" with ".pdf" but "report (x).pdf" does not.
      val pattern = Pattern.compile("$stemPattern \\(\\d+\\)$extensionPattern")
      return pattern.matcher(name).matches()
    }

    /** Escapes LIKE wildcards. */
    @JvmStatic
    fun escapeLike(value: String): String =
      value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /**
     * Every query, insert and delete here goes against the files collection of the primary
     * external volume.
     */
    @JvmStatic
    fun getFilesUri(): Uri =
      MediaStore.Files.getContentUri("external_primary")
  }

  /**
   * Returns the URI of the file stored under name, or of its newest numbered variant, together
   * with the display name it actually has, or null if neither exists.
   */
  fun findExistingFile(
    relativeDir: String,
    name: String,
  ): Pair<Uri, String>? {
    val (stem, extension) = splitExtension(name)
    val filesUri = getFilesUri()
    val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
    var match: Uri? = null
    var numbered: Pair<Uri, String>? = null
    contentResolver.query(
      filesUri,
      projection,
      MediaStore.MediaColumns.RELATIVE_PATH +
        " = ? AND (${MediaStore.MediaColumns.DISPLAY_NAME} = ? OR " +
        "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? ESCAPE '\\')",
      arrayOf(relativeDir, name, "${escapeLike(stem)} (%)${escapeLike(extension)}"),
      // Newest first.
      MediaStore.MediaColumns.DATE_MODIFIED + " DESC",
    )?.use { cursor ->
      while (cursor.moveToNext()) {
        // cursor column 0 is _ID, the first projected column, appended to the collection URI.
        val candidate = ContentUris.withAppendedId(getFilesUri(), cursor.getLong(0))
        // A byte-exact name is the file itself and wins outright. Otherwise
        // candidates arrive newest-first, so the first numbered match is kept.
        val displayName = cursor.getString(1)
        if (displayName == name) {
          match = candidate
          break
        }
        if (numbered == null && matchesNumberedName(displayName, stem, extension)) {
          numbered = candidate to displayName
        }
      }
    }
    match?.let { return it to name }
    return numbered
  }

  /**
   * Saves bytes, or a copy of the file at sourcePath when that is non-null, under
   * Documents/folder, replacing any existing same-name or numbered file.
   */
  fun saveFile(
    folder: String,
    name: String,
    mimeType: String,
    bytes: ByteArray?,
    sourcePath: String?,
  ) {
    val relativeDir = getDocumentsPath(folder)
    val (stem, extension) = splitExtension(name)
    // Keep the file visible under its own name at every point where it can be
    // seen: same-name files are replaced only after the new bytes are fully
    // written, through a sibling staging name an interruption leaves orphaned
    // under, never instead of, the old file.
    val existing = findExistingFile(relativeDir, name)
    // With "report.pdf" already present, the new bytes go to "report.saving.pdf" first.
    val stagedName = if (existing == null) name else "$stem.saving$extension"
    val contentValues = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, stagedName)
      put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir)
      // IS_PENDING = 1 keeps the row hidden from other apps until it is published below.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = contentResolver.insert(getFilesUri(), contentValues)
      ?: throw IllegalStateException("Documents folder refused the file.")
    try {
      writeContent(uri, bytes, sourcePath)
    } catch (error: Exception) {
      try {
        // Removes the half-written row; a failure to remove it is attached to the original error,
        // which is still thrown.
        contentResolver.delete(uri, null, null)
      } catch (cleanupError: Exception) {
        error.addSuppressed(cleanupError)
      }
      throw error
    }
    // Clearing first means this update changes only the pending flag, not the name or path again.
    contentValues.clear()
    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
    contentResolver.update(uri, contentValues, null, null)
    // Same-name updates evict the old file only once the replacement is whole.
    if (existing != null) {
      val (oldUri, oldName) = existing
      contentResolver.delete(oldUri, null, null)
      contentValues.clear()
      // The replacement takes the old file's actual display name, which may be a numbered variant
      // such as "report (2).pdf".
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, oldName)
      contentResolver.update(uri, contentValues, null, null)
    }
    // Clean up staging files an interrupted earlier save left behind under
    // this one's name, so they never show up in the listing.
    val stagingStem = "$stem.saving"
    // For "report.pdf" this matches "report.saving.pdf" and "report.saving (3).pdf" but not
    // "report.saving-old.pdf".
    val pattern = Pattern.compile(
      Pattern.quote(stagingStem) + "( \\(\\d+\\))?" + Pattern.quote(extension),
    )
    val staleUris = ArrayList<Uri>()
    contentResolver.query(
      getFilesUri(),
      arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
      MediaStore.MediaColumns.RELATIVE_PATH +
        " = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? ESCAPE '\\'",
      arrayOf(relativeDir, escapeLike(stagingStem) + "%"),
      null,
    )?.use { cursor ->
      while (cursor.moveToNext()) {
        val staleUri = ContentUris.withAppendedId(getFilesUri(), cursor.getLong(0))
        // Excluding this save's own URI keeps the file just written from being deleted, even when
        // its name fits the staging pattern.
        if (staleUri != uri && pattern.matcher(cursor.getString(1).orEmpty()).matches()) {
          staleUris.add(staleUri)
        }
      }
    }
    // Deletion happens after the cursor is closed.
    for (staleUri in staleUris) contentResolver.delete(staleUri, null, null)
  }

  /**
   * Either bytes or sourcePath must be given; with sourcePath null, null bytes throw.
   */
  fun writeContent(uri: Uri, bytes: ByteArray?, sourcePath: String?) {
    val descriptor = contentResolver.openFileDescriptor(uri, "w")
      ?: throw IllegalStateException("Could not open the file for writing.")
    ParcelFileDescriptor.AutoCloseOutputStream(descriptor).use { output ->
      when (sourcePath) {
        null -> output.write(bytes!!)
        else -> File(sourcePath).inputStream().use { input -> input.copyTo(output, 64 * 1024) }
      }
      output.flush()
      // Syncing to storage before saveFile clears IS_PENDING means a published file has its bytes
      // on disk; use closes the stream and its descriptor.
      output.fd.sync()
    }
  }
}
