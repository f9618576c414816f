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

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val tun = File(RuntimeEnvironment.getApplication().cacheDir, "tun").apply { createNewFile() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun numeric(address: String): InetAddress {
        require(address.matches(Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) { "Bad address: $address" }
        return InetAddress.getByName(address)
    }
}
