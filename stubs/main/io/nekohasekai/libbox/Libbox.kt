/*
 * Stand-in for libbox, the VPN core (not served here, not rebuilt): only the members that
 * CgVpnService and SimpleNetworkInterfaceIterator use. The CommandServer checks that a config is a
 * JSON object, hands the first "tun" inbound's settings to the platform's openTun and runs the
 * platform's default-interface monitor; no traffic is routed.
 */
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the setup options and reports a fixed version string in place of the core.
 * CommandServer's start and close only flip isOpen. startOrReloadService turns the tun inbound's
 * settings into TunOptions for openTun, and it turns each default-interface update from the
 * platform monitor into a debug message for the handler. closeService stops that monitor, and a
 * later start can attach a new one. TunOptions splits the inbound's addresses and routes into IPv4
 * and IPv6 iterators by whether an entry contains ':'.
 */
object Libbox {
    var options: SetupOptions? = null
        private set

    fun setup(options: SetupOptions) {
        this.options = options
    }

    fun version(): String = "libbox stand-in"
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
}

class OverrideOptions

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    var isOpen = false
        private set
    private var monitor: InterfaceUpdateListener? = null

    /** Throws the parser's JSONException when the config is not a JSON object. */
    fun checkConfig(config: String) {
        JSONObject(config)
    }

    fun start() {
        isOpen = true
    }

    fun startOrReloadService(config: String, overrides: OverrideOptions) {
        val inbounds = JSONObject(config).optJSONArray("inbounds") ?: JSONArray()
        (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" }
            ?.let { platform.openTun(TunOptions(it)) }
        val listener = InterfaceUpdateListener { name, index, expensive, constrained ->
            handler.writeDebugMessage("default interface $name/$index expensive=$expensive constrained=$constrained")
        }
        monitor = listener
        platform.startDefaultInterfaceMonitor(listener)
    }

    fun closeService() {
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
    }

    fun close() {
        isOpen = false
    }
}

interface CommandServerHandler {
    fun getSystemProxyStatus(): SystemProxyStatus
    fun serviceReload()
    fun serviceStop()
    fun setSystemProxyEnabled(b: Boolean)
    fun writeDebugMessage(message: String)
}

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun clearDNSCache()
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun findConnectionOwner(
        protocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner
    fun getInterfaces(): NetworkInterfaceIterator?
    fun includeAllNetworks(): Boolean
    fun localDNSTransport(): LocalDNSTransport?
    fun readWIFIState(): WIFIState?
    fun sendNotification(n: Notification?)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun systemCertificates(): StringIterator?
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
}

fun interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, expensive: Boolean, constrained: Boolean)
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

/** A tun inbound's settings: "address" and "route_address" split into IPv4 and IPv6 prefixes. */
class TunOptions(private val tun: JSONObject) {
    val mtu = tun.optInt("mtu", 9000)
    private val addresses = strings("address")
    private val routes = strings("route_address")
    val inet4Address get() = RoutePrefixIterator(addresses.filter { ':' !in it })
    val inet6Address get() = RoutePrefixIterator(addresses.filter { ':' in it })
    val inet4RouteAddress get() = RoutePrefixIterator(routes.filter { ':' !in it })
    val inet6RouteAddress get() = RoutePrefixIterator(routes.filter { ':' in it })
    val includePackage: StringIterator? get() = StringIterator(strings("include_package"))
    val dnsServerAddress: StringBox? get() = StringBox(inet4Address.run { if (hasNext()) next().address() else "" })

    private fun strings(key: String): List<String> = when (val v = tun.opt(key)) {
        is JSONArray -> (0 until v.length()).map { v.getString(it) }
        is String -> listOf(v)
        else -> emptyList()
    }
}

/** A prefix such as "172.19.0.1/30"; without a length it covers one address. */
class RoutePrefix(private val text: String) {
    fun address(): String = text.substringBefore('/')
    fun prefix(): Int = text.substringAfter('/', if (':' in text) "128" else "32").toInt()
}

/** Hands out a list's items in order, as the core's iterator types do. */
open class ListIterator<T>(private val items: List<T>) {
    private var i = 0
    fun hasNext(): Boolean = i < items.size
    fun next(): T = items[i++]
}

class RoutePrefixIterator(prefixes: List<String>) : ListIterator<RoutePrefix>(prefixes.map(::RoutePrefix))

class StringIterator(items: List<String>) : ListIterator<String>(items)

class StringBox(@JvmField val value: String?)

class ConnectionOwner {
    @JvmField var userId = 0
    @JvmField var userName = ""
    @JvmField var processPath = ""
    fun setUserId(v: Int) { userId = v }
    fun setUserName(v: String) { userName = v }
    fun setProcessPath(v: String) { processPath = v }
}

class NetworkInterface {
    @JvmField var name = ""
    @JvmField var index = 0
    @JvmField var mtu = 0
    @JvmField var flags = 0
    @JvmField var type = 0
    @JvmField var metered = false
    @JvmField var addresses: StringIterator? = null
    @JvmField var dnsServer: StringIterator? = null
    fun setName(v: String) { name = v }
    fun setIndex(v: Int) { index = v }
    fun setMTU(v: Int) { mtu = v }
    fun setFlags(v: Int) { flags = v }
    fun setType(v: Int) { type = v }
    fun setMetered(v: Boolean) { metered = v }
    fun setAddresses(v: StringIterator?) { addresses = v }
    fun setDNSServer(v: StringIterator?) { dnsServer = v }
}

class SystemProxyStatus {
    @JvmField var available = false
    @JvmField var enabled = false
    fun setAvailable(v: Boolean) { available = v }
    fun setEnabled(v: Boolean) { enabled = v }
}

class Notification(@JvmField val title: String?)

class WIFIState

interface LocalDNSTransport
