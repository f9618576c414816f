/*
 * Checks the fc1fz/ntwfgx5 channel's identity and integrity answers against Robolectric's package
 * manager, settings and build values. These cover certificate hashes from the package's signing
 * info, the built-in signature list and device fields, plus the Android ID, the debuggable flag
 * and the integrity signal map. sign rewrites the package's signing info in place, so later calls
 * see the new certificates.
 */
package v5q0x6.prx97.g1sk

import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SecurityChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun call(method: String) = activity.call("fc1fz/ntwfgx5", method)

    /**
     * BigInteger(1, …) reads the digest as unsigned and %064x pads it to 64 lowercase hex digits,
     * so leading zero bytes survive.
     */
    private fun sha256(bytes: ByteArray) = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)))

    /**
     * current becomes the signer list; a non-null past sets the rotation history, while null
     * leaves it unset.
     */
    private fun sign(current: List<ByteArray>, past: List<ByteArray>? = null) {
        val info = SigningInfo()
        shadowOf(info).setSignatures(current.map { Signature(it) }.toTypedArray())
        past?.let { shadowOf(info).setPastSigningCertificates(it.map { b -> Signature(b) }.toTypedArray()) }
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = info
    }

    @Test
    fun signatureHashesAreLowercaseSha256OfEachCertificate() {
        // With no signing info set, the answer is an empty list rather than an error.
        assertEquals(listOf<String>(), call("getSignatureHashes").value)
        val a = byteArrayOf(1, 2, -1)
        val b = byteArrayOf(-128, 0)
        sign(listOf(a, b))
        assertEquals(listOf(sha256(a), sha256(b)), call("getSignatureHashes").value)
        // With a history present, the hashes are expected to follow the history a, b, not the
        // single current signer b.
        sign(listOf(b), past = listOf(a, b))
        val history = call("getSignatureHashes").value as List<*>
        assertEquals(listOf(sha256(a), sha256(b)), history)
        assertTrue(history.all { (it as String).matches(Regex("[0-9a-f]{64}")) })
        val builtin = call("getBuiltinSignatures").value as List<*>
        // The built-in list must be non-empty and hold only 64-digit lowercase hex strings.
        assertTrue(builtin.isNotEmpty() && builtin.all { (it as String).matches(Regex("[0-9a-f]{64}")) })
        assertEquals(listOf<String>(), call("getTlsPins").value)
    }

    @Test
    fun deviceIdentity() {
        val info = call("getDeviceInfo").value as Map<*, *>
        val dm = activity.resources.displayMetrics
        assertEquals(setOf("brand", "model", "device", "os", "os_ver", "sdk", "screen"), info.keys)
        assertEquals("${dm.widthPixels}x${dm.heightPixels}", info["screen"])
        // sdk comes back as an Int matching the SDK level the tests run at.
        assertEquals(35, info["sdk"])
        // An unset Android ID answers an empty string rather than null.
        assertEquals("", call("getAndroidId").value)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", call("getAndroidId").value)
        // Unknown methods answer notImplemented, which Reply prints as "not implemented".
        assertEquals("not implemented", call("getNothing").toString())
    }

    @Test
    fun integritySignalsAndDebuggableFlag() {
        assertEquals(false, call("isDebugBuild").value)
        // Flipping FLAG_DEBUGGABLE after launch changes the answer, so the flag is read at call
        // time.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(true, call("isDebugBuild").value)
        val signals = call("getIntegritySignals").value as Map<*, *>
        assertEquals(
            setOf("statusText", "debuggerConnected", "debuggable", "suFound", "props", "hookClasses", "hookMapLines", "errors"),
            signals.keys,
        )
        assertEquals(true, signals["debuggable"])
        assertEquals(false, signals["debuggerConnected"])
        assertTrue((signals["statusText"] as String).contains("Pid:"))
        val su = signals["suFound"] as List<*>
        // su paths must have no duplicates and each must exist on the host running the test.
        assertEquals(su.distinct(), su)
        assertTrue(su.all { File(it as String).exists() })
        val props = signals["props"] as Map<*, *>
        assertEquals("robolectric", props["ro.product.model"])
        // props carries Robolectric's model name and leaves out empty values.
        assertTrue(props.values.none { (it as String).isEmpty() })
        assertEquals(listOf<String>(), signals["hookClasses"])
        // Every hookMapLines entry is at most 160 characters.
        assertTrue((signals["hookMapLines"] as List<*>).all { (it as String).length <= 160 })
        assertEquals(listOf<String>(), signals["errors"])
    }
}
