/*
 * Plays the Dart side for the tests and the start: sends a call through the engine's messenger
 * and keeps the channel's answer.
 */
package v5q0x6.prx97.g1sk

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true; code = errorCode; value = errorMessage
    }
    override fun notImplemented() { answered = true; code = "notImplemented" }

    override fun toString() = when {
        !answered -> "(no answer yet)"
        code == "notImplemented" -> "not implemented"
        code != null -> "error $code: $value"
        else -> "$value"
    }
}

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also { flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

/** Waits for CgVpnService's start thread to end. */
fun awaitVpnStart() = Thread.getAllStackTraces().keys.filter { it.name == "cg-vpn-start" }.forEach { it.join(10_000) }
