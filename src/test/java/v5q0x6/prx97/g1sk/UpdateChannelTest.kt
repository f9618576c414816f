/*
 * Checks the cg/updater channel: the install permission and its settings page, handing an APK to
 * the installer through FileProvider, opening web links and the error codes. started() pops the
 * next activity the app asked to start, or null when there is none.
 */
package v5q0x6.prx97.g1sk

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun call(method: String, args: Map<String, Any?>? = null) = activity.call("cg/updater", method, args)
    private fun started() = shadowOf(activity.application).nextStartedActivity

    @Test
    fun installPermission() {
        // Follows the package manager's canRequestPackageInstalls, which is false until the shadow
        // sets it.
        assertEquals(false, call("canInstall").value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstall").value)
        assertEquals(true, call("openInstallSettings").value)
        val intent = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings page is aimed at this app through a package: URI.
        assertEquals(Uri.parse("package:v5q0x6.prx97.g1sk"), intent.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installApkHandsTheProviderUriToTheInstaller() {
        // A cache-dir file with a space in its name: the expected URI uses the cache root's name,
        // encodes the space as %20 and keeps the slash.
        val apk = File(activity.cacheDir, "updates/app 2.apk").apply { parentFile!!.mkdirs(); writeText("PK") }
        assertEquals(true, call("installApk", mapOf("path" to apk.path)).value)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://v5q0x6.prx97.g1sk.fileprovider/cache/updates/app%202.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The flags must be exactly read-grant plus new-task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installApkErrors() {
        val empty = File(activity.filesDir, "empty.apk").apply { createNewFile() }
        val outside = File.createTempFile("outside", ".apk").apply { writeText("PK"); deleteOnExit() }
        // An empty path gives bad_arg, and an absent or zero-length file gives missing.
        assertEquals("bad_arg", call("installApk", mapOf("path" to "")).code)
        assertEquals("missing", call("installApk", mapOf("path" to File(activity.filesDir, "absent.apk").path)).code)
        assertEquals("missing", call("installApk", mapOf("path" to empty.path)).code)
        // A file outside every provider root makes getUriForFile throw, which surfaces as
        // install_failed.
        assertEquals("install_failed", call("installApk", mapOf("path" to outside.path)).code)
        // None of the failing calls starts an activity.
        assertEquals(null, started())
    }

    @Test
    fun openUrl() {
        // Surrounding spaces are trimmed before the URL is parsed.
        assertEquals(true, call("openUrl", mapOf("url" to " http://example.org/a ")).value)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://example.org/a"), intent.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // Empty URLs and non-http schemes are refused with bad_arg.
        for (url in listOf("", "ftp://example.org")) {
            assertEquals("bad_arg", call("openUrl", mapOf("url" to url)).code)
        }
        assertEquals(null, started())
        assertEquals("not implemented", call("upgrade").toString())
    }
}
