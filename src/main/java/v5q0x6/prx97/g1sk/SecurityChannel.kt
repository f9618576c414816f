/*
 * Answers security queries from Flutter over fc1fz/ntwfgx5. Each method maps either to a constant
 * list or to a helper that reads the platform and returns plain strings, numbers, lists or maps.
 * Most helpers catch exceptions and return empty values, so a failure reaches Dart as an empty
 * result rather than an error. The built-in hash list and the live hashes from getSignatureHashes
 * use the same lowercase hex form, so the two can be compared directly.
 */
package v5q0x6.prx97.g1sk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * fc1fz/ntwfgx5 채널: 자신의 앱 서명 내용 해시 / 번들 핀 / 기기 정보 /
 * 안드로이드 ID / 무결성 신호 / /proc/self/maps 주입 스캔 등 플랫폼별
 * 보안 정보를 Flutter 쪽에 제공합니다.
 *
 * PackageManager나 android_id 같은 시스템 API로 얻을 수 있는 값을
 * Flutter 쪽에 반환하기 위한 채널입니다.
 */
object SecurityChannel {
    private const val CHANNEL = "fc1fz/ntwfgx5"

    // 비어 있음이 디폴트입니다.
    private val BUILTIN_TLS_PINS: List<String> = emptyList()

    /**
     * 로컬 서명 교차 체크를 위한 자신의 앱 서명 내용 해시.
     */
    private val BUILTIN_SIGNATURE_HASHES: List<String> = listOf(
        "7094017fa2e0bad8ad0a8ee3901c1996d2940719e55e5c3f34bb2fe7ce6cbaa7",
    )

    fun install(messenger: BinaryMessenger, context: Context) {
        // Handlers keep only the application context, not whatever context the caller passed in.
        val appContext = context.applicationContext
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "getTlsPins" -> result.success(BUILTIN_TLS_PINS)
                "getBuiltinSignatures" -> result.success(BUILTIN_SIGNATURE_HASHES)
                "getSignatureHashes" -> result.success(signatureHashes(appContext))
                "isDebugBuild" -> result.success(isDebuggable(appContext))
                "getDeviceInfo" -> result.success(deviceInfo(appContext))
                "getAndroidId" -> result.success(androidId(appContext))
                "getIntegritySignals" -> result.success(IntegrityProbe.collect(appContext))
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Returns an empty string both when the setting is null and when reading it throws.
     */
    private fun androidId(context: Context): String {
        return try {
            Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID,
            ) ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Screen size is given in raw pixels as width x height, for example 1080x2400. Any exception
     * yields an empty map.
     */
    private fun deviceInfo(context: Context): Map<String, Any> {
        return try {
            val dm = context.resources.displayMetrics
            mapOf(
                "brand" to (Build.BRAND ?: ""),
                "model" to (Build.MODEL ?: ""),
                "device" to (Build.DEVICE ?: ""),
                "os" to "Android",
                "os_ver" to (Build.VERSION.RELEASE ?: ""),
                "sdk" to Build.VERSION.SDK_INT,
                "screen" to "${dm.widthPixels}x${dm.heightPixels}",
            )
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun isDebuggable(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * On API 28 and later it reads signingInfo. With several signers it hashes the current APK
     * signers; otherwise it hashes the certificate history, which holds more than one entry after
     * key rotation. Older versions use the deprecated signatures field. A missing signingInfo or
     * signatures array, or any exception, returns an empty list.
     */
    private fun signatureHashes(context: Context): List<String> {
        val pm = context.packageManager
        val pkg = context.packageName
        return try {
            val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                val signing = info.signingInfo ?: return emptyList()
                if (signing.hasMultipleSigners()) {
                    signing.apkContentsSigners
                } else {
                    signing.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: return emptyList()
            }
            sigs.map { sha256Hex(it.toByteArray()) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Produces lowercase hex, two characters per byte, so a SHA-256 digest gives a 64-character
     * string.
     */
    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking with 0xff maps a negative byte into 0..255. For byte -1, v is 255, and both
            // v ushr 4 and v and 0x0f are 15, giving "ff".
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4])
            sb.append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()
}
