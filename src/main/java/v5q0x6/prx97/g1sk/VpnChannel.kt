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

import p5.b_2
import p5.j_2

object VpnChannel {
    private const val CH = "cg/vpn"
    const val REQ_VPN_PREPARE = 0x5650
    /**
     * Only one prepare waits for consent at a time; a later prepare replaces the stored reply.
     */
    private var pending: j_2.d_2? = null

    fun install(messenger: b_2, activity: Activity, launch: (Intent) -> Unit) {
        j_2(messenger, CH).e { call, res ->
            when (call.a) {
                "prepare" -> {
                    // VpnService.prepare returns null when consent is already granted, so the
                    // answer is immediate; otherwise the returned intent shows the system consent
                    // dialog.
                    val intent = VpnService.prepare(activity)
                    if (intent == null) {
                        res.b(true)
                    } else {
                        pending = res
                        launch(intent)
                    }
                }
                "start" -> {
                    val cfg = call.a<String>("config")
                    if (cfg.isNullOrEmpty()) {
                        res.a("bad_args", "config is empty", null)
                    } else {
                        val i = Intent(activity, CgVpnService::class.java).apply {
                            action = "v5q0x6.prx97.g1sk.VPN_START"
                            putExtra("config", cfg)
                        }
                        // From API 26 onward, startForegroundService obliges the service to call
                        // startForeground shortly after it starts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(i)
                        } else {
                            activity.startService(i)
                        }
                        res.b(true)
                    }
                }
                "stop" -> {
                    val i = Intent(activity, CgVpnService::class.java)
                    i.action = "v5q0x6.prx97.g1sk.VPN_STOP"
                    // Stop uses startService on every version and only delivers the VPN_STOP
                    // action to the service.
                    activity.startService(i)
                    res.b(true)
                }
                "status" -> res.b(CgVpnService.isRunning)
                "lastError" -> res.b(CgVpnService.lastError)
                "log" -> {
                    val msg = call.a<String>("msg") ?: ""
                    CgVpnService.logLine(msg)
                    res.b(true)
                }
                else -> res.c()
            }
        }
    }

    /**
     * Answers the waiting prepare with true only for RESULT_OK, then clears it; with nothing
     * pending it does nothing.
     */
    fun onActivityResult(resultCode: Int) {
        pending?.b(resultCode == Activity.RESULT_OK)
        pending = null
    }
}
