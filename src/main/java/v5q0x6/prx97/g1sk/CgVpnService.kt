/*
 * Runs a VPN service that hosts the libbox core. A start intent carries a config, either plain or
 * Base64, which a background thread checks and launches through a CommandServer that uses this
 * service as its PlatformInterface. From then on the core calls back into this class for several
 * tasks: building and establishing the TUN interface, protecting its own sockets, finding
 * connection owners, and learning which physical network to dial through. The fields tun, server,
 * defaultCallback and ifaceListener hold what stopVpn tears down. stopVpn is reached from a stop
 * intent, revocation, destruction, a core request or a start failure. The static isRunning and
 * lastError expose state to other components.
 */
package v5q0x6.prx97.g1sk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * 内置加速通道 VPN 主服务。
 *
 *  - 常驻通知告诉用户 VPN 隧道正在运行（前台服务 + ongoing）。
 *  - sing-box 通过 [openTun] 拿到 TUN fd 后直接走 fd。
 */
class CgVpnService : VpnService(), PlatformInterface {

    companion object {
        private const val TAG = "CgVpnService"

        const val ACTION_START = "v5q0x6.prx97.g1sk.VPN_START"
        const val ACTION_STOP = "v5q0x6.prx97.g1sk.VPN_STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_CONFIG_B64 = "config_b64"
        private const val CHANNEL_ID = "cg_accel"
        private const val NOTIFICATION_ID = 17223

        /** 服务是否正在运行。 */
        @Volatile
        var isRunning: Boolean = false
            private set

        /**
         * Volatile because logLine runs on the start thread and in network callbacks as well as
         * the main thread; it is assigned only in onCreate and never cleared.
         */
        @Volatile
        private var appCtx: Context? = null

        /**
         * Always logs to logcat, then appends a line stamped "HH:mm:ss.SSS" to vpn.log in the
         * external files directory, falling back to internal filesDir. Before onCreate stores
         * appCtx the directory is null, so only logcat gets the message. File errors are swallowed
         * by runCatching.
         */
        fun logLine(msg: String) {
            Log.i(TAG, msg)
            runCatching {
                val c = appCtx
                val dir = c?.getExternalFilesDir(null) ?: c?.filesDir
                if (dir != null) File(dir, "vpn.log")
                    .appendText("${java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US)
                        .format(java.util.Date())} $msg\n")
            }
        }

        /** 上一次启动失败的原因。 */
        @Volatile
        var lastError: String? = null
            private set
    }

    /**
     * Holds the descriptor returned by openTun; stopVpn closes it and resets it to null.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Assigned only after checkConfig, start and startOrReloadService have all succeeded on the
     * worker thread.
     */
    private var server: io.nekohasekai.libbox.CommandServer? = null
    /** Counts stopVpn calls, so a start thread can tell that a stop came while it was starting. */
    @Volatile
    private var stops = 0

    // 默认网络监听：告诉 sing-box 走"真实出网口"，
    // 避免流量绕回 TUN 形成环路。
    private var defaultCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Network callbacks read this at delivery time, so clearing it makes any queued delayed report
     * a no-op.
     */
    private var ifaceListener: InterfaceUpdateListener? = null

    /**
     * Main-looper handler used only for the delayed re-selection scheduled in onAvailable.
     */
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun flog(s: String) = logLine(s)

    /**
     * Libbox.setup must run before startVpn constructs a CommandServer. Its failure is only
     * logged, so a later start attempt fails inside the worker thread instead. The paths are: base
     * is filesDir, working is filesDir/libbox (created here), temp is cacheDir.
     */
    override fun onCreate() {
        super.onCreate()
        appCtx = applicationContext
        // 先 setup 工作/缓存路径。
        runCatching {
            val work = java.io.File(filesDir, "libbox").apply { mkdirs() }
            val options = SetupOptions().apply {
                basePath = filesDir.absolutePath
                workingPath = work.absolutePath
                tempPath = cacheDir.absolutePath
                fixAndroidStack = true
                logMaxLines = 2000
            }
            Libbox.setup(options)
            flog("Libbox.setup ok, version=${Libbox.version()}")
        }.onFailure { flog("Libbox.setup failed: ${it.javaClass.simpleName}: ${it.message}") }
        createChannel()
        flog("onCreate")
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    /**
     * Stop is handled before any config lookup. START_STICKY means a system restart may redeliver
     * a null intent; with no config the service then stops itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        flog("onStartCommand action=${intent?.action}")
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        // 先取直接传入的配置，没有再取 Base64 配置。
        val config = intent?.getStringExtra(EXTRA_CONFIG)
            ?: intent?.getStringExtra(EXTRA_CONFIG_B64)?.let {
                runCatching {
                    String(Base64.decode(it, Base64.NO_WRAP), Charsets.UTF_8)
                }.getOrElse {
                    Log.e(TAG, "bad config_b64", it); null
                }
            }
        // For example, an intent with only config_b64 that fails to decode reaches here as null,
        // so nothing is started.
        if (config.isNullOrEmpty()) {
            Log.w(TAG, "start without config")
            stopVpn()
            return START_NOT_STICKY
        }
        // Posted before the worker thread starts, so the service is already in the foreground
        // while the core starts.
        startForeground(NOTIFICATION_ID, buildNotification())
        // 隧道拉起在后台线程进行，不阻塞 onStartCommand。
        try {
            startVpn(config)
        } catch (e: Throwable) {
            lastError = e.message ?: e.toString()
            Log.e(TAG, "startVpn failed", e)
            stopVpn()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Returns at once after spawning the thread, so the caller's catch only sees failures to
     * create or start the thread. Order matters: checkConfig rethrows its error so an invalid
     * config never reaches start(). start() comes before startOrReloadService with default
     * OverrideOptions. Only when all three succeed are server, isRunning and lastError updated;
     * if stopVpn ran meanwhile, it found no server, so the thread stores the server and runs
     * stopVpn again instead. Any throwable is recorded in lastError and stopVpn runs on this
     * worker thread.
     */
    private fun startVpn(config: String) {
        val gen = stops
        // 后台线程：启动 sing-box 核心。
        // 失败时由线程自身调 stopVpn 清理。
        Thread({
            try {
                flog("startVpn: config ${config.length} bytes")
                val srv = io.nekohasekai.libbox.CommandServer(commandHandler, this)
                flog("CommandServer constructed")
                runCatching {
                    srv.checkConfig(config)
                    flog("checkConfig ok")
                }.onFailure {
                    flog("checkConfig FAILED: ${it.message}")
                    throw it
                }
                srv.start()
                flog("CommandServer.start ok")
                srv.startOrReloadService(config, OverrideOptions())
                flog("startOrReloadService ok")
                synchronized(this) {
                    server = srv
                    if (stops != gen) return@Thread stopVpn()
                    isRunning = true
                    lastError = null
                }
                flog("vpn started")
            } catch (e: Throwable) {
                lastError = e.message ?: e.toString()
                flog("startVpn failed: ${e.javaClass.simpleName}: ${e.message}")
                Log.e(TAG, "startVpn failed", e)
                stopVpn()
            }
        }, "cg-vpn-start").start()
    }

    /**
     * Each close sits in its own runCatching so one failure still lets the rest run. The service
     * is closed before the server, then the TUN descriptor, then the network callback. Fields are
     * nulled, so a repeated call finds nothing left to close before it drops the foreground
     * notification and stops the service. It holds the service's lock, which a start thread also
     * takes to store its server.
     */
    @Synchronized
    private fun stopVpn() {
        stops++
        runCatching { server?.closeService() }.onFailure {
            Log.w(TAG, "closeService: ${it.message}")
        }
        runCatching { server?.close() }.onFailure {
            Log.w(TAG, "close: ${it.message}")
        }
        server = null
        runCatching { tun?.close() }.onFailure { Log.w(TAG, "tun close: ${it.message}") }
        tun = null
        closeDefaultMonitor()
        isRunning = false
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
        Log.i(TAG, "vpn stopped")
    }

    // ---------- PlatformInterface（libbox 官方绑定层） ----------

    // 服务端回调：libbox 通过这些接口驱动 VPN。
    private val commandHandler = object : CommandServerHandler {
        // Reports the system proxy as unavailable and disabled; the matching setter below ignores
        // its argument.
        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus().apply {
                setAvailable(false)
                setEnabled(false)
            }
        override fun serviceReload() { Log.i(TAG, "serviceReload") }
        // A stop requested by the core tears down the whole VPN, not just the core service.
        override fun serviceStop() { stopVpn() }
        override fun setSystemProxyEnabled(b: Boolean) {}
        override fun writeDebugMessage(message: String) {
            flog("sb: $message")
        }
    }

    /**
     * Builds the tunnel from the core's TunOptions: session name, MTU, DNS server, IPv4 and IPv6
     * addresses, routes and allowed apps. When the StringBox is null or empty, a fixed DNS address
     * is used instead. Once established, the descriptor is kept in tun so stopVpn can close it,
     * and only the raw fd number is returned to the core.
     */
    override fun openTun(options: TunOptions): Int {
        flog("openTun mtu=${options.mtu}")
        val builder = Builder()
            .setSession("星桥加速通道")
            .setMtu(options.mtu)
        // DNS 服务器（libbox TunOptions.getDNSServerAddress 返回 StringBox，可能为空）
        val dns = options.dnsServerAddress
        if (dns != null && !dns.value.isNullOrEmpty()) {
            builder.addDnsServer(dns.value)
        } else {
            builder.addDnsServer("172.19.0.1")
        }
        // inet4
        val addresses4 = options.inet4Address
        while (addresses4.hasNext()) {
            val p = addresses4.next()
            builder.addAddress(p.address(), p.prefix())
            flog("  addr4 ${p.address()}/${p.prefix()}")
        }
        // inet6
        val addresses6 = options.inet6Address
        while (addresses6.hasNext()) {
            val p = addresses6.next()
            builder.addAddress(p.address(), p.prefix())
        }
        // routes(inet4/inet6)
        val routes4 = options.inet4RouteAddress
        var hasRoute4 = false
        while (routes4.hasNext()) {
            val p = routes4.next()
            builder.addRoute(p.address(), p.prefix())
            flog("  route4 ${p.address()}/${p.prefix()}")
            hasRoute4 = true
        }
        if (!hasRoute4) {
            builder.addRoute("0.0.0.0", 0)
            flog("  route4 default 0.0.0.0/0 (fallback)")
        }
        val routes6 = options.inet6RouteAddress
        while (routes6.hasNext()) {
            val p = routes6.next()
            builder.addRoute(p.address(), p.prefix())
        }
        // 分应用路由：只把下发的包名加入隧道。
        val incIt = options.includePackage
        if (incIt != null) {
            while (incIt.hasNext()) {
                val pkg = incIt.next()
                // addAllowedApplication throws NameNotFoundException for a package that is not
                // installed. Catching it per package keeps the remaining packages in the allow
                // list.
                runCatching { builder.addAllowedApplication(pkg); flog("  allow $pkg") }
                    .onFailure { flog("  allow $pkg FAILED: ${it.message}") }
            }
        }
        // 非阻塞 fd。
        builder.setBlocking(false)
        // API 29+：标记为不计量。
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setMetered(false)
        }
        // VpnService.Builder.establish returns null when the app is not prepared for VPN. The
        // exception thrown here propagates out of the core's start call into the worker thread's
        // catch.
        val parcel = builder.establish()
        if (parcel == null) {
            flog("establish() returned null")
            throw IllegalStateException("establish() 返回 null：VPN 授权被拒绝")
        }
        flog("establish ok fd=${parcel.fd}")
        tun = parcel
        return parcel.fd
    }

    /**
     * protect excludes the socket from the VPN's routing; a thrown error is mapped to false, and a
     * failure is only logged. The core hands sockets here because
     * usePlatformAutoDetectInterfaceControl returns true.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        // 让 sing-box 的出站 socket 绕过 VPN（避自环）。
        val ok = runCatching { protect(fd) }.getOrElse {
            flog("protect($fd) threw: ${it.message}"); false
        }
        if (!ok) flog("protect($fd) failed")
    }

    override fun clearDNSCache() {}
    /**
     * The listener is cleared first, so a report still queued on uiHandler finds null and does
     * nothing.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        ifaceListener = null
        closeDefaultMonitor()
    }
    /**
     * Starts from user id -1 with empty name and path. Only on API 29+ is ConnectivityManager
     * asked for the owning UID, and only a positive UID is stored; 0 and INVALID_UID keep -1.
     * getConnectionOwnerUid can throw, for example when this app is not the active VPN, so errors
     * are logged and the default owner is returned.
     */
    override fun findConnectionOwner(
        protocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        val owner = ConnectionOwner().apply {
            setUserName("")
            setProcessPath("")
            setUserId(-1)
        }
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null && Build.VERSION.SDK_INT >= 29) {
                val uid = cm.getConnectionOwnerUid(
                    protocol,
                    InetSocketAddress(sourceAddress, sourcePort),
                    InetSocketAddress(destinationAddress, destinationPort),
                )
                if (uid > 0) owner.setUserId(uid)
            }
        }.onFailure { flog("findConnectionOwner: ${it.message}") }
        return owner
    }

    /**
     * Collections.list throws when enumeration fails or yields null, which the catch turns into an
     * empty list. MTU falls back to -1 when unreadable. Addresses and DNS servers are always null,
     * type is 0 and metered is false. A single interface that fails to convert is skipped.
     */
    override fun getInterfaces(): NetworkInterfaceIterator? {
        // 用 java.net 枚举，失败返回空迭代器（不要返回 null）。
        val list = try {
            java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
        } catch (_: Throwable) { emptyList() }
        val out = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (ni in list) {
            runCatching {
                out.add(io.nekohasekai.libbox.NetworkInterface().apply {
                    setName(ni.name)
                    setIndex(ni.index)
                    setMTU(runCatching { ni.mtu }.getOrDefault(-1))
                    setFlags(runCatching { ni.index }.getOrDefault(0)) // 占位
                    setType(0)
                    setMetered(false)
                    // addresses / dnsServer 可为空
                    setAddresses(null)
                    setDNSServer(null)
                })
            }
            // 单个接口失败不影响其余
        }
        return SimpleNetworkInterfaceIterator(out)
    }
    override fun includeAllNetworks(): Boolean = false
    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun readWIFIState(): WIFIState? = null
    override fun sendNotification(n: io.nekohasekai.libbox.Notification?) {
        Log.i(TAG, "libbox notification: ${n?.title}")
    }
    /**
     * The listener is stored even when ConnectivityManager is unavailable. closeDefaultMonitor
     * first unregisters any earlier callback, so at most one is registered.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        flog("startDefaultInterfaceMonitor")
        ifaceListener = listener
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        closeDefaultMonitor()
        // 核心：只回报真实"蜂窝/WiFi 出口网络"。
        // VPN 自身会生成一个 TRANSPORT_VPN 的网络，
        // 若把它也回报给 libbox，sing-box 会把 dial 回路到 TUN。
        // 这里启发式挑一个真实网络。
        fun reportBest(current: InterfaceUpdateListener) {
            runCatching {
                val others = cm.allNetworks.filter { net ->
                    val caps = cm.getNetworkCapabilities(net)
                    caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
                // 优先 WiFi，其次任意其他真实网络
                val chosen = others.firstOrNull { net ->
                    cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                } ?: others.firstOrNull()
                if (chosen != null) reportDefault(cm, current, chosen)
                else flog("reportBest: no physical network")
            }.onFailure { flog("reportBest: ${it.message}") }
        }
        // registerDefaultNetworkCallback delivers onAvailable for the current default right away,
        // so the first report comes about 800 ms after registration. Capability changes report
        // immediately, on the callback's thread.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // 延迟 800ms 再选一次。
                uiHandler.postDelayed({ ifaceListener?.let { reportBest(it) } }, 800)
            }
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                ifaceListener?.let { reportBest(it) }
            }
        }.also { defaultCallback = it }
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onFailure { flog("registerDefaultNetworkCallback: ${it.message}") }
    }
    /**
     * Guards again against VPN transport and against interfaces whose names start with "tun". The
     * index comes from java.net, or 0 if the name is unknown there. When caps is null, both
     * expensive and constrained are false. Example: a metered cellular network lacking NOT_METERED
     * gives expensive=true.
     */
    private fun reportDefault(
        cm: ConnectivityManager,
        listener: InterfaceUpdateListener,
        network: Network,
    ) {
        runCatching {
            val caps = cm.getNetworkCapabilities(network)
            // 任何带 TRANSPORT_VPN 的网络都要避免。
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
            val props = cm.getLinkProperties(network)
            val name = props?.interfaceName ?: return
            if (name.startsWith("tun")) return // 双保险：跳过 TUN 接口
            val idx = NetworkInterface.getByName(name)?.index ?: 0
            val expensive = caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
            val constrained = caps != null && !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
            flog("reportDefault name=$name index=$idx")
            listener.updateDefaultInterface(name, idx, expensive, constrained)
        }.onFailure { flog("reportDefault: ${it.message}") }
    }
    override fun systemCertificates(): StringIterator? = null
    override fun underNetworkExtension(): Boolean = false
    /**
     * Returning true routes the core's outbound sockets through autoDetectInterfaceControl for
     * protect.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun useProcFS(): Boolean = false

    /**
     * The field is cleared before unregistering, so a second call returns early. Unregister errors
     * are swallowed.
     */
    private fun closeDefaultMonitor() {
        val cb = defaultCallback ?: return
        defaultCallback = null
        runCatching {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.unregisterNetworkCallback(cb)
        }
    }

    /**
     * Only on API 26+. An existing channel is left untouched, so user changes to it persist. Low
     * importance keeps the notification silent.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "加速通道", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "内置加速通道运行状态" },
            )
        }
    }

    /**
     * Tapping the notification opens MainActivity. Ongoing keeps the user from swiping it away
     * while the service is in the foreground.
     */
    private fun buildNotification(): Notification {
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this))
            .setContentTitle("星桥加速通道已开启")
            .setContentText("视频走加速节点，其他应用和流量不受影响")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }
}
