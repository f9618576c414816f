/*
 * Exposes one method, setSecure, on cg/privacy. It turns screenshot and recording blocking on or
 * off for the window of the activity given at install.
 */
package v5q0x6.prx97.g1sk

import android.app.Activity
import android.view.WindowManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * FLAG_SECURE 제어 — 화면 녹화 / 스크린샷 차단.
 */
object PrivacyChannel {
    private const val CHANNEL = "cg/privacy"

    fun install(messenger: BinaryMessenger, activity: Activity) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "setSecure" -> {
                    // A missing on argument defaults to true, so a bare setSecure call turns
                    // protection on.
                    val on = call.argument<Boolean>("on") ?: true
                    // The window flag changes on the UI thread. The reply below is sent at once,
                    // so it can reach Dart before the flag has actually changed.
                    activity.runOnUiThread {
                        if (on) {
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
