/*
 * The app's start: launches MainActivity under Robolectric and plays the hosts' part. Each line of
 * the file named by -Dcalls is "channel method {json arguments}"; it is sent through the engine's
 * messenger as the Dart side would, and the reply is printed with what the app asked Android to
 * start. Started CgVpnService intents reach the service as Android would deliver them, and the
 * VPN consent screen is answered RESULT_OK. Surefire's default includes do not match this name.
 */
package v5q0x6.prx97.g1sk

import android.app.Activity
import android.content.Intent
import android.os.Looper

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var service: ServiceController<CgVpnService>? = null

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val android = shadowOf(activity.application)
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val parts = line.trim().split(Regex("\\s+"), 3)
            val json = JSONObject(parts.getOrElse(2) { "{}" })
            val reply = activity.call(parts[0], parts[1], json.keys().asSequence().associateWith { json.get(it) })
            println("> $line")
            generateSequence { android.nextStartedActivity }.forEach { println("  started activity ${describe(it)}") }
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.filter { it.requestCode >= 0 }.forEach {
                println("  answered request ${it.requestCode} with RESULT_OK")
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
            generateSequence { android.nextStartedService }.forEach { println("  started service ${describe(it)}"); deliver(it) }
            shadowOf(Looper.getMainLooper()).idle()
            println("  reply: $reply")
        }
        service?.destroy()
    }

    private fun deliver(intent: Intent) {
        if (intent.component?.className != CgVpnService::class.java.name) return
        val controller = service ?: Robolectric.buildService(CgVpnService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, 1)
        awaitVpnStart()
        println("  service: running=${CgVpnService.isRunning} lastError=${CgVpnService.lastError}")
    }

    private fun describe(i: Intent) =
        "action=${i.action} data=${i.data} type=${i.type} flags=0x${Integer.toHexString(i.flags)} component=${i.component?.className}"
}
