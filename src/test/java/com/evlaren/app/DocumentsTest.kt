/*
 * Drives MainActivity's documents channel under Robolectric, with ShadowArchiveParser and
 * ShadowArchiveInfo installed, through saving, listing, digesting and replacing files, checking a
 * download's package and signers, and starting the installer. Each test resets DocumentsHost and
 * builds a fresh activity. It sends calls through one helper that returns either the reply value
 * or the error as "code: message".
 */
package com.evlaren.app

import android.content.Intent
import android.os.Looper
import app.messaging.MessageSink
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.DocumentsHost
import start.ShadowArchiveInfo
import start.ShadowArchiveParser

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchiveParser::class, ShadowArchiveInfo::class])
class DocumentsTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        DocumentsHost.setUp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** One call on the documents channel; an error comes back as "code: message". */
    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // Unit means no reply yet, because null is a valid success answer that several assertions
        // expect.
        var answer: Any? = Unit
        activity.deliver("documents", method, mapOf(*args), object : MessageSink {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "$code: $message" }
            override fun notImplemented() {}
        })
        // Each pass idles the main looper, where replies may be posted, then sleeps 5 ms; after
        // 1000 passes an unanswered call returns Unit.
        repeat(1000) { if (answer == Unit) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) } }
        return answer
    }

    private fun save(name: String, text: String?, source: String? = null) = call("save", "folder" to "f", "name" to name,
        "mimeType" to "text/plain", "bytes" to text?.toByteArray(), "sourcePath" to source)

    /**
     * Sorting removes any dependence on listing order; listing "f" also returns the files of its
     * subfolders.
     */
    private fun listed() = (call("list", "folder" to "f") as List<Map<String, Any?>>).map { "${it["folder"]}/${it["name"]} ${it["sizeBytes"]}" }.sorted()

    @Test
    fun savesListsAndDigests() {
        // info gives the size and the SHA-256 hex of "abc", and null for a missing file.
        assertEquals(null, call("save", "folder" to "f/sub", "name" to "a.txt", "mimeType" to "text/plain", "bytes" to "abc".toByteArray()))
        assertEquals(listOf("f/sub/a.txt 3"), listed())
        assertEquals(mapOf("sizeBytes" to 3L, "sha256" to "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
            call("info", "folder" to "f/sub", "name" to "a.txt"))
        assertEquals(null, call("info", "folder" to "f", "name" to "none.txt"))
    }

    @Test
    fun replacesTheFoundFileOnly() {
        save("a.txt", "old")
        save("a.txt", null, File(activity.filesDir, "new").apply { writeText("ab") }.path)
        // The exact name wins over a numbered copy; else a numbered copy is replaced under its own name.
        save("r.txt", "r"); save("r (2).txt", "rr"); save("r.txt", "rrr"); save("r.txt", "rrrr")
        // No n.txt exists but n (3).txt does, so the four bytes land there; n (x).txt is no
        // numbered copy and keeps its one byte.
        save("n (3).txt", "n"); save("n (x).txt", "n"); save("n.txt", "nnnn")
        // Staging files an interrupted save left behind go.
        save("s.saving.txt", "s"); save("s.saving (2).txt", "s"); save("s.savingx.txt", "s"); save("s.txt", "s")
        // A failed replacement leaves the old file.
        assertEquals("save_failed: /none (No such file or directory)", save("a.txt", null, "/none"))
        // a.txt keeps its 2 bytes after the failed save from /none, and s.savingx.txt is not a
        // staging name, so it stays.
        assertEquals(listOf("a.txt 2", "n (3).txt 4", "n (x).txt 1", "r (2).txt 2", "r.txt 4", "s.savingx.txt 1", "s.txt 1").map { "f/$it" }, listed())
    }

    @Test
    fun checksTheDownloadsSigners() {
        fun check(pkg: String, vararg certs: String): Any? {
            val path = File(activity.filesDir, "dl/$pkg${certs.joinToString("")}.apk").path
            DocumentsHost.directive(activity, "apk", "$path $pkg ${certs.joinToString(" ")}")
            return call("checkApk", "path" to path)
        }
        assertEquals("this app's signing certificate could not be read", check(activity.packageName, "aa"))
        // Before "signed" the app's certificate is unreadable; once it names aa and bb, signers bb
        // and aa pass while aa alone fails.
        DocumentsHost.directive(activity, "signed", "aa bb")
        assertEquals(null, check(activity.packageName, "bb", "aa"))
        assertEquals("the download is not signed with this app's certificate", check(activity.packageName, "aa"))
        // Matching signers do not make up for another package name.
        assertEquals("the download is x.y, not com.evlaren.app", check("x.y", "aa", "bb"))
        val junk = File(activity.filesDir, "junk.apk").apply { writeText("junk") }.path
        // Bytes that are no package are reported, but a missing file answers null, like a passing
        // check.
        assertEquals("the download is not an app package", call("checkApk", "path" to junk))
        assertEquals(null, call("checkApk", "path" to "/none.apk"))
    }

    @Test
    fun handsTheArchiveToTheInstaller() {
        // cacheDir/ordine/apk_installer appears in the expected URI as apk_installer_cache under
        // the fileprovider authority.
        val apk = File(activity.cacheDir, "ordine/apk_installer/u.apk").apply { parentFile!!.mkdirs(); writeText("apk") }.path
        assertEquals(null, call("install", "path" to apk))
        // Only the read-grant bit of the flags is compared, so other flags the intent carries do
        // not matter.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.evlaren.app.fileprovider/apk_installer_cache/u.apk",
            "application/vnd.android.package-archive", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(intent.action, intent.data.toString(), intent.type, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("install_failed: APK file not found.", call("install", "path" to "/none.apk"))
    }
}
