/*
 * Exercises CgVpnService under Robolectric: starting from a plain or base64 config, failing and
 * config-less starts, each way of stopping, and a stop racing the core's start. It also covers the
 * default-network monitor and a few platform calls the core makes. start builds and starts the
 * service, then joins the cg-vpn-start thread, so the state is settled before any assertion.
 * Results are read from CgVpnService.isRunning and lastError, from the tunnel the shadow builder
 * recorded, and from the shadow ConnectivityManager's callbacks.
 */
package v5q0x6.prx97.g1sk

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import android.util.Base64

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.InterfaceUpdateListener

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

import stubs.device.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Wraps a tun fragment in a two-inbound config; config(""""mtu":1400""") gives
     * {"inbounds":[{"type":"mixed"},{"type":"tun","mtu":1400}]}.
     */
    private fun config(tun: String) = """{"inbounds":[{"type":"mixed"},{"type":"tun",$tun}]}"""

    /**
     * extra is "config" for plain JSON or "config_b64" for base64 text.
     */
    private fun startIntent(extra: String, value: String) =
        Intent(app, CgVpnService::class.java).setAction(CgVpnService.ACTION_START).putExtra(extra, value)

    /**
     * startCommand uses startId 1, then awaitVpnStart waits up to 10 s for the start thread.
     */
    private fun start(intent: Intent?): ServiceController<CgVpnService> =
        Robolectric.buildService(CgVpnService::class.java, intent).create().startCommand(0, 1).also { awaitVpnStart() }

    @Test
    fun startBuildsTheTunnelFromTheConfig() {
        val tun = """"mtu":1400,"address":["10.0.0.2/30","fdfe::2/126"],"include_package":["v5q0x6.prx97.g1sk"]"""
        val service = start(startIntent("config", config(tun))).get()
        assertTrue(CgVpnService.isRunning)
        assertNull(CgVpnService.lastError)
        // The running service must be in the foreground under notification id 17223.
        assertEquals(17223, shadowOf(service).lastForegroundNotificationId)
        val built = ShadowVpnServiceBuilder.config!!
        assertEquals(1400, built.mtu)
        assertNotNull(built.session)
        // IPv6 addresses print in Java's uncompressed form, so fdfe::2 reads fdfe:0:0:0:0:0:0:2.
        assertEquals(listOf("10.0.0.2/30", "fdfe:0:0:0:0:0:0:2/126"), built.addresses.map { it.toString() })
        // With no route_address, the only route expected is the IPv4 default, even though an IPv6
        // address is set.
        assertEquals(listOf("0.0.0.0/0"), built.routes.map { it.destination.toString() })
        // The DNS server is expected to be the tun's IPv4 address.
        assertEquals(listOf("10.0.0.2"), built.dnsServers)
        assertTrue(ShadowVpnServiceBuilder.tunnel!!.fileDescriptor.valid())
    }

    @Test
    fun startFromBase64KeepsGivenRoutesAndFallsBackToTheFixedDnsServer() {
        val tun = """"address":"fdfe::2/126","route_address":["10.1.0.0/16","::/0"]"""
        start(startIntent("config_b64", Base64.encodeToString(config(tun).toByteArray(), Base64.NO_WRAP)))
        assertTrue(CgVpnService.isRunning)
        val built = ShadowVpnServiceBuilder.config!!
        assertEquals(listOf("10.1.0.0/16", "0:0:0:0:0:0:0:0/0"), built.routes.map { it.destination.toString() })
        // With no IPv4 address to take, DNS falls back to 172.19.0.1.
        assertEquals(listOf("172.19.0.1"), built.dnsServers)
    }

    @Test
    fun aConfigThatFailsLeavesLastErrorAndStopsTheService() {
        // Unparseable text and a loopback tun address must both leave lastError set and make the
        // service stop itself.
        for (cfg in listOf("not json", config(""""address":["127.0.0.1/8"]"""))) {
            val service = start(startIntent("config", cfg)).get()
            assertNotNull(CgVpnService.lastError)
            assertFalse(CgVpnService.isRunning)
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun withoutAConfigTheServiceStopsAndStartsNothing() {
        // No config extra, base64 that does not decode, and a null intent must each stop the
        // service without going foreground; 0 means no notification was shown.
        for (intent in listOf(Intent(CgVpnService.ACTION_START), startIntent("config_b64", "!!!"), null)) {
            val service = start(intent).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertEquals(0, shadowOf(service).lastForegroundNotificationId)
            assertFalse(CgVpnService.isRunning)
        }
    }

    @Test
    fun eachStopPathTearsTheVpnDown() {
        // Four stop paths: an ACTION_STOP command with startId 2, onRevoke, destroy, and the
        // core's own serviceStop through the commandHandler field.
        val stops = listOf<(ServiceController<CgVpnService>) -> Unit>(
            { it.withIntent(Intent(CgVpnService.ACTION_STOP)).startCommand(0, 2) },
            { it.get().onRevoke() },
            { it.destroy() },
            { ReflectionHelpers.getField<CommandServerHandler>(it.get(), "commandHandler").serviceStop() },
        )
        for (stop in stops) {
            val controller = start(startIntent("config", config(""""address":["10.0.0.2/30"]""")))
            // The tunnel is taken before stopping so its descriptor can be checked afterwards.
            val tunnel = ShadowVpnServiceBuilder.tunnel!!
            // A running service holds exactly one network callback.
            assertEquals(1, shadowOf(cm).networkCallbacks.size)
            stop(controller)
            val service = controller.get()
            assertFalse(CgVpnService.isRunning)
            // Teardown must clear server, close the tunnel descriptor, drop the callback, leave
            // the foreground and stop the service.
            assertNull(ReflectionHelpers.getField(service, "server"))
            assertFalse(tunnel.fileDescriptor.valid())
            assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
            assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
            // A further onRevoke after teardown must not throw.
            service.onRevoke()
        }
    }

    @Test
    fun aStopWhileTheCoreStartsLeavesNothingRunning() {
        val started = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        // When the service logs a line ending in startOrReloadService ok, the start thread counts
        // started down and then blocks on stopped, so the stop below runs while the core has just
        // started.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) {
                if (line!!.endsWith("startOrReloadService ok")) { started.countDown(); stopped.await() }
            }
        }
        val controller = Robolectric.buildService(CgVpnService::class.java, startIntent("config", config(""""address":["10.0.0.2/30"]""")))
            .create().startCommand(0, 1)
        started.await()
        controller.withIntent(Intent(CgVpnService.ACTION_STOP)).startCommand(0, 2)
        stopped.countDown()
        awaitVpnStart()
        // Restores normal log output so later tests do not block.
        ShadowLog.stream = null
        assertFalse(CgVpnService.isRunning)
        assertNull(ReflectionHelpers.getField(controller.get(), "server"))
        assertFalse(ShadowVpnServiceBuilder.tunnel!!.fileDescriptor.valid())
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    /**
     * Sets the interface name, transport and capabilities for one network, then idles the main
     * looper so the monitor's callback sees the change.
     */
    private fun update(network: Network, name: String, transport: Int, vararg capabilities: Int) {
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        val caps: NetworkCapabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun defaultInterfaceMonitorReportsThePhysicalNetwork() {
        val service = Robolectric.buildService(CgVpnService::class.java).create().get()
        val reports = mutableListOf<String>()
        val listener = InterfaceUpdateListener { name, _, expensive, constrained -> reports += "$name $expensive $constrained" }
        service.startDefaultInterfaceMonitor(listener)
        // A second start with the same listener must not add a second callback.
        service.startDefaultInterfaceMonitor(listener)
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        val mobile = cm.activeNetwork!!
        val wifi = cm.allNetworks.first { it != mobile }
        // Robolectric provides an active mobile network and a wifi one; a third with id 12 is
        // added as the VPN.
        val vpn = ShadowNetwork.newInstance(12).also { shadowOf(cm).addNetwork(it, cm.activeNetworkInfo) }
        update(mobile, "rmnet0", TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_CONGESTED)
        // rmnet0 lacks NOT_METERED but has NOT_CONGESTED, and is expected to be reported as
        // expensive but not constrained.
        assertEquals(listOf("rmnet0 true false"), reports)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // After 800 ms the same network is reported once more.
        assertEquals(listOf("rmnet0 true false", "rmnet0 true false"), reports)
        reports.clear()
        update(mobile, "tun7", TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET)
        // A tun-named interface on the active network gives no report.
        assertEquals(listOf<String>(), reports)
        update(vpn, "ppp0", TRANSPORT_VPN, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED)
        update(mobile, "rmnet0", TRANSPORT_CELLULAR)
        // A VPN-transport network and a mobile network without INTERNET give no report.
        assertEquals(listOf<String>(), reports)
        update(wifi, "wlan0", TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED)
        update(mobile, "rmnet0", TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET)
        // wifi with INTERNET is reported, and mobile regaining INTERNET afterwards adds nothing.
        assertEquals(listOf("wlan0 false true"), reports)
        shadowOf(cm).networkCallbacks.single().onAvailable(mobile)
        // Closing right after onAvailable must drop the pending report and unregister the
        // callback, so no report comes after 800 ms.
        service.closeDefaultInterfaceMonitor(listener)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(1, reports.size)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun corePlatformCalls() {
        val service = Robolectric.buildService(CgVpnService::class.java).create().get()
        // Binding descriptor 3 to the detected interface is expected not to throw.
        service.autoDetectInterfaceControl(3)
        // A TCP lookup, protocol 6, finds no owner: userId -1 and empty names.
        val owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443)
        assertEquals(-1, owner.userId)
        assertEquals("" to "", owner.userName to owner.processPath)
        val names = mutableListOf<String>()
        val interfaces = service.getInterfaces()!!
        while (interfaces.hasNext()) names += interfaces.next().name
        // Interfaces must match Java's NetworkInterface list in name and order.
        assertEquals(java.net.NetworkInterface.getNetworkInterfaces().toList().map { it.name }, names)
        val proxy = ReflectionHelpers.getField<CommandServerHandler>(service, "commandHandler").getSystemProxyStatus()
        // The system proxy is reported as neither available nor enabled.
        assertFalse(proxy.available || proxy.enabled)
    }
}
