/*
 * Drives MainActivity's method channels through the engine's messenger with the call helper. It
 * checks each answer and its side effects: the window's secure flag, started activities and
 * services, and the VPN log. Each test gets a fresh activity built through setup, so the channels
 * are in place before the first call.
 */
package v5q0x6.prx97.g1sk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.WindowManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startRegistersTheFourChannels() {
        // One method per channel shows all four answer; status must mirror CgVpnService.isRunning.
        assertEquals(listOf<String>(), activity.call("fc1fz/ntwfgx5", "getTlsPins").value)
        assertEquals(true, activity.call("cg/updater", "openUrl", mapOf("url" to "https://example.org")).value)
        assertEquals(true, activity.call("cg/privacy", "setSecure").value)
        assertEquals(CgVpnService.isRunning, activity.call("cg/vpn", "status").value)
    }

    @Test
    fun setSecureSetsAndClearsTheWindowFlag() {
        // Idles the main looper before reading the flags, so any posted window change has run.
        val flags = { shadowOf(Looper.getMainLooper()).idle(); activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        // setSecure without arguments is expected to turn FLAG_SECURE on, like on=true.
        activity.call("cg/privacy", "setSecure")
        assertTrue(flags() != 0)
        assertEquals(true, activity.call("cg/privacy", "setSecure", mapOf("on" to false)).value)
        assertEquals(0, flags())
        activity.call("cg/privacy", "setSecure", mapOf("on" to true))
        assertTrue(flags() != 0)
    }

    @Test
    fun prepareAnswersAtOnceWhenConsentIsGiven() {
        // A null prepare result means consent is already given, so the answer is true and no
        // consent screen starts.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, activity.call("cg/vpn", "prepare").value)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun prepareWaitsForTheConsentResult() {
        // Runs twice on the same activity, so a second prepare must work after the first was
        // answered.
        for ((result, answer) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val reply = activity.call("cg/vpn", "prepare")
            // The reply stays open until the consent result comes back under request code 22096;
            // RESULT_OK gives true and RESULT_CANCELED gives false.
            assertFalse(reply.answered)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(22096, started.requestCode)
            shadowOf(activity).receiveResult(started.intent, result, null)
            assertEquals(answer, reply.value)
        }
    }

    @Test
    fun vpnChannelSendsStartAndStopAndReadsTheServiceState() {
        // An empty config is refused with bad_args, and no service intent goes out.
        assertEquals("bad_args", activity.call("cg/vpn", "start", mapOf("config" to "")).code)
        assertEquals(null, shadowOf(activity.application).nextStartedService)
        assertEquals(true, activity.call("cg/vpn", "start", mapOf("config" to "{}")).value)
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(CgVpnService::class.java.name, start.component!!.className)
        assertEquals(CgVpnService.ACTION_START, start.action)
        // The config reaches the service unchanged as the EXTRA_CONFIG string.
        assertEquals("{}", start.getStringExtra(CgVpnService.EXTRA_CONFIG))
        assertEquals(true, activity.call("cg/vpn", "stop").value)
        assertEquals(CgVpnService.ACTION_STOP, shadowOf(activity.application).nextStartedService.action)
        assertEquals(CgVpnService.isRunning, activity.call("cg/vpn", "status").value)
        assertEquals(CgVpnService.lastError, activity.call("cg/vpn", "lastError").value)
    }

    @Test
    fun logAppendsAStampedLineToVpnLog() {
        // A service is created before the log call, which must append to vpn.log under the
        // external files dir.
        Robolectric.buildService(CgVpnService::class.java, Intent()).create()
        assertEquals(true, activity.call("cg/vpn", "log", mapOf("msg" to "hello there")).value)
        val log = File(activity.getExternalFilesDir(null), "vpn.log").readLines()
        // A line is a time with milliseconds, then the message, as in "09:41:07.250 hello there".
        assertTrue(log.last().matches(Regex("\\d{2}:\\d{2}:\\d{2}\\.\\d{3} hello there")))
    }
}
