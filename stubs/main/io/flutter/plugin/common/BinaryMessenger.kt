/*
 * Stand-in for Flutter's BinaryMessenger (not served here): calls go by channel name as
 * MethodCall objects, with no message codec.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends a call from the Dart side; the channel's answer comes back through result. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}
