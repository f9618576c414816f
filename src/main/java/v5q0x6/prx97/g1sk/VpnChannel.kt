/*
 * Bridges the "cg/vpn" channel to VPN consent and to CgVpnService. The prepare command asks for
 * VPN permission, start and stop send action intents to the service, and status, lastError and log
 * read from or write to the service's shared static state. Consent is asynchronous: prepare stores
 * res and calls launch, and the host must later call onActivityResult with the result code so the
 * stored reply is answered and cleared.
 */
package v5q0x6.prx97.g1sk

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object VpnChannel {
    private const val CH = "cg/vpn"
    const val REQ_VPN_PREPARE = 0x5650
    /**
     * Only one prepare waits for consent at a time; a later prepare replaces the stored reply.
     */
    private var pending: MethodChannel.Result? = null

    fun install(messenger: BinaryMessenger, activity: Activity, launch: (Intent) -> Unit) {
        MethodChannel(messenger, CH).setMethodCallHandler { call, res ->
            when (call.method) {
                "prepare" -> {
                    // VpnService.prepare returns null when consent is already granted, so the
                    // answer is immediate; otherwise the returned intent shows the system consent
                    // dialog.
                    val intent = VpnService.prepare(activity)
                    if (intent == null) {
                        res.success(true)
                    } else {
                        pending = res
                        launch(intent)
                    }
                }
                "start" -> {
                    val cfg = call.argument<String>("config")
                    if (cfg.isNullOrEmpty()) {
                        res.error("bad_args", "config is empty", null)
                    } else {
                        val i = Intent(activity, CgVpnService::class.java).apply {
                            action = CgVpnService.ACTION_START
                            putExtra(CgVpnService.EXTRA_CONFIG, cfg)
                        }
                        // From API 26 onward, startForegroundService obliges the service to call
                        // startForeground shortly after it starts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(i)
                        } else {
                            activity.startService(i)
                        }
                        res.success(true)
                    }
                }
                "stop" -> {
                    val i = Intent(activity, CgVpnService::class.java)
                    i.action = CgVpnService.ACTION_STOP
                    // Stop uses startService on every version and only delivers the VPN_STOP
                    // action to the service.
                    activity.startService(i)
                    res.success(true)
                }
                "status" -> res.success(CgVpnService.isRunning)
                "lastError" -> res.success(CgVpnService.lastError)
                "log" -> {
                    val msg = call.argument<String>("msg") ?: ""
                    CgVpnService.logLine(msg)
                    res.success(true)
                }
                else -> res.notImplemented()
            }
        }
    }

    /**
     * Answers the waiting prepare with true only for RESULT_OK, then clears it; with nothing
     * pending it does nothing.
     */
    fun onActivityResult(resultCode: Int) {
        pending?.success(resultCode == Activity.RESULT_OK)
        pending = null
    }
}
