/*
 * Stand-in for the device's VPN layer, compiled with the tests only: a Robolectric shadow of
 * VpnService.Builder. The String overloads parse the numeric address and hand on to the real
 * InetAddress overloads, and establish() opens a file in the app's cache folder as the TUN device.
 */
package stubs.device

import android.net.VpnService
import android.os.ParcelFileDescriptor

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

import com.android.internal.net.VpnConfig

import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.addAddress(numeric(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.addRoute(numeric(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(numeric(address))

    /** Fills the builder's config with its addresses and routes, as Android does, and keeps both. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig").apply {
            addresses = ReflectionHelpers.getField(builder, "mAddresses")
            routes = ReflectionHelpers.getField(builder, "mRoutes")
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "tun").apply { createNewFile() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also { tunnel = it }
    }

    companion object {
        /** The tunnel last established and the config it was built from. */
        var config: VpnConfig? = null
        var tunnel: ParcelFileDescriptor? = null
    }

    private fun numeric(address: String): InetAddress {
        require(address.matches(Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) { "Bad address: $address" }
        return InetAddress.getByName(address)
    }
}
