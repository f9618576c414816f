/*
 * Stand-in for Flutter's engine (not served here): its dartExecutor's messenger keeps each
 * channel's handler and hands each call sent from the Dart side to it. No Dart VM, no codec.
 */
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor : BinaryMessenger {
        val binaryMessenger: BinaryMessenger get() = this
        private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
            handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
        }
    }
}
