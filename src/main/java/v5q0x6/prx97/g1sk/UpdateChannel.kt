/*
 * Registers a handler on the "cg/updater" channel that branches on the command name in call.method,
 * letting the other side check and open the per-app unknown-sources install permission, pass a
 * downloaded APK to the system package installer, and open an http(s) link. Every branch uses the
 * application context, so every launched activity needs FLAG_ACTIVITY_NEW_TASK. Failures go to
 * result.error with a short code, the exception message or, when that is null, the exception's class
 * name, and null.
 */
package v5q0x6.prx97.g1sk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object UpdateChannel {
    private const val CHANNEL = "cg/updater"

    fun install(messenger: BinaryMessenger, context: Context) {
        // The application context is used so the handler never keeps the passed context, which
        // could be an activity; because it is not an activity, every startActivity below adds
        // FLAG_ACTIVITY_NEW_TASK.
        val appContext = context.applicationContext

        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "canInstall" -> {
                    // Below API 26 unknown-source installs depend on a global setting, not a
                    // per-app grant, so this check yields true there.
                    val ok = if (Build.VERSION.SDK_INT >= 26) {
                        appContext.packageManager.canRequestPackageInstalls()
                    } else true
                    result.success(ok)
                }

                "openInstallSettings" -> {
                    try {
                        // Before API 26 there is no per-app settings screen, so nothing is opened,
                        // yet true is still passed to result.success.
                        if (Build.VERSION.SDK_INT >= 26) {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${appContext.packageName}")
                            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                            appContext.startActivity(intent)
                        }
                        result.success(true)
                    } catch (e: Throwable) {
                        result.error("open_failed", e.message ?: e.javaClass.simpleName, null)
                    }
                }

                "installApk" -> {
                    val path = call.argument<String>("path")
                    if (path.isNullOrEmpty()) {
                        result.error("bad_arg", "path is empty", null); return@setMethodCallHandler
                    }
                    try {
                        val apk = File(path)
                        // A zero-length file counts as missing too, for example a file that was
                        // created but never written.
                        if (!apk.exists() || apk.length() == 0L) {
                            result.error("missing", "apk not found: $path", null); return@setMethodCallHandler
                        }
                        // The file must lie under a path configured for the
                        // "<package>.fileprovider" authority; otherwise getUriForFile throws
                        // IllegalArgumentException, which ends up as install_failed.
                        val uri: Uri = FileProvider.getUriForFile(
                            appContext,
                            "${appContext.packageName}.fileprovider",
                            apk
                        )
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // The read grant lets the installer open the content URI without
                            // access to the app's private storage.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        appContext.startActivity(intent)
                        result.success(true)
                    } catch (e: Throwable) {
                        result.error("install_failed", e.message ?: e.javaClass.simpleName, null)
                    }
                }

                "openUrl" -> {
                    val raw = (call.argument<String>("url") ?: "").trim()
                    if (raw.isEmpty() || !(raw.startsWith("https://") || raw.startsWith("http://"))) {
                        result.error("bad_arg", "url must be http(s)", null); return@setMethodCallHandler
                    }
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        // If no app can handle the URL, startActivity throws
                        // ActivityNotFoundException, which is caught as open_failed.
                        appContext.startActivity(intent)
                        result.success(true)
                    } catch (e: Throwable) {
                        result.error("open_failed", e.message ?: e.javaClass.simpleName, null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }
}
