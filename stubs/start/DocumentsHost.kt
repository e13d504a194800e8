// Part of the start (a stand-in host): sets up what the documents jobs meet: the media provider, this
// app's signing certificates, downloaded archives and the system installer.
package start

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.internal.pm.parsing.PackageParserException
import com.android.internal.pm.parsing.pkg.PackageImpl
import com.android.internal.pm.parsing.pkg.ParsedPackage
import com.android.server.pm.pkg.AndroidPackage
import com.evlaren.app.MainActivity
import media.MediaProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.file.Files

object DocumentsHost {
    /** The downloaded archives by path, as reading each one gives it. */
    @JvmField val archives = HashMap<String, PackageInfo>()

    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    private fun signers(certs: List<String>) =
        SigningInfo().also { shadowOf(it).setSignatures(certs.map(::Signature).toTypedArray()) }

    /** Handles a "!name rest" line of the calls file; false when the name is not this part's. */
    fun directive(activity: MainActivity, name: String, rest: String): Boolean {
        val words = rest.split(' ')
        when (name) {
            // !signed CERT... : this app is signed with these certificates (hex).
            "signed" -> shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
                signers(words)
            // !apk PATH PACKAGE CERT... : an archive of PACKAGE signed by CERTs lands in the app's apk_installer
            // folder, and PATH links to it (the calls file cannot know the app's folders).
            "apk" -> {
                val file = File(activity.cacheDir, "${activity.apkInstallerDir}/${File(words[0]).name}")
                file.parentFile.mkdirs()
                file.writeText(words[1])
                val link = File(words[0]).toPath()
                Files.createDirectories(link.parent)
                Files.deleteIfExists(link)
                Files.createSymbolicLink(link, file.toPath())
                archives[words[0]] = PackageInfo().apply { packageName = words[1]; signingInfo = signers(words.drop(2)) }
            }
            // !installer : prints the intent the app handed to the system installer.
            "installer" -> println(shadowOf(activity).nextStartedActivity?.run { "installer $action $data $type flags=0x${flags.toString(16)}" })
            else -> return false
        }
        return true
    }
}

// Under Robolectric, getPackageArchiveInfo(path, PackageInfoFlags) parses the file itself and can't
// collect certificates, so it gives null. These shadows make it give DocumentsHost.archives[path].
@Implements(className = "com.android.internal.pm.parsing.PackageParser2", isInAndroidSdk = false)
class ShadowArchiveParser {
    /**
     * Reads nothing from the file: a path kept in archives gives an empty test package whatever
     * the file holds, and flags and caching are ignored, where the real parser reads the archive's
     * manifest.
     */
    @Implementation
    fun parsePackage(file: File, flags: Int, useCaches: Boolean): ParsedPackage =
        if (file.path in DocumentsHost.archives) (PackageImpl.forTesting("", file.path) as PackageImpl).hideAsParsed()
        else throw PackageParserException(PackageManager.INSTALL_PARSE_FAILED_NOT_APK, "not an app package")
}

@Implements(className = "com.android.internal.pm.parsing.PackageInfoCommonUtils", isInAndroidSdk = false)
class ShadowArchiveInfo {
    companion object {
        /**
         * Flags and user are ignored: the PackageInfo is the very one the apk directive stored,
         * certificates included, whatever the flags ask for.
         */
        @Implementation
        @JvmStatic
        fun generate(pkg: AndroidPackage, flags: Long, userId: Int): PackageInfo? = DocumentsHost.archives[pkg.baseApkPath]
    }
}
