/*
 * Gathers tamper and instrumentation signals into one map for the Flutter side. collect runs each
 * probe in a fixed order, and every probe catches its own failures, either skipping them or adding
 * a short tag to a shared errors list instead of throwing. The result holds the raw
 * /proc/self/status text, the debugger and debuggable flags, the su paths found, selected build
 * and system properties, the hook class names that resolve, and the matching /proc/self/maps
 * lines. The only state kept between calls is the lazily resolved property getter, so each call
 * rereads everything.
 */
package v5q0x6.prx97.g1sk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug

import java.io.BufferedReader
import java.io.File
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * 위변조 / 계측 신호 수집기.
 *
 * 디버거 연결, su 바이너리, 훅 프레임워크 클래스, /proc/self/maps 흔적,
 * 시스템 프로퍼티를 모아 하나의 맵으로 반환합니다.
 */
object IntegrityProbe {

    // 수정되거나 root인 기기가 있을 만한 경로(표준 su 바이너리 위치).
    private val SU_PATHS = arrayOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/su",
        "/system/bin/.ext/.su",
        "/system/usr/we-need-root/su-backup",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/su/bin/su",
        "/debug_ramdisk/su",
        "/sbin/.magisk/su",
        join("/data/", "adb/magisk"),
        join("/data/", "adb/modules"),
        join("/data/", "adb/ksu"),
        join("/data/", "adb/apatch")
    )

    // 메모리에 있을 때 계측 훅의 존재를 드러내는 클래스들.
    private val HOOK_CLASSES = arrayOf(
        join("de.robv.android.", "xposed.XposedBridge"),
        join("de.robv.android.", "xposed.XposedHelpers"),
        join("de.robv.android.", "xposed.XC_MethodHook"),
        join("org.lsposed.", "lspd.core.Main"),
        join("com.saurik.", "substrate.MS"),
        join("re.frida.", "server.Instrumentation")
    )

    // /proc/self/maps에서 눈에 띄는 주입 라이브러리를 찾는 부분 문자열.
    private val MAP_NEEDLES = arrayOf(
        join("xpo", "sed"),
        join("fri", "da"),
        join("sub", "strate"),
        join("magi", "sk"),
        join("lspo", "sed"),
        join("ri", "ru"),
        join("zygi", "sk")
    )

    /**
     * Keys read through the reflected property getter. A non-empty value from it overwrites the
     * Build-based value stored under the same key in readProps.
     */
    private val PROP_KEYS = arrayOf(
        "ro.kernel.qemu",
        "ro.boot.qemu",
        "ro.hardware",
        "ro.board.platform",
        "ro.product.model",
        "ro.product.brand",
        "ro.product.name",
        "ro.product.device",
        "ro.product.manufacturer",
        "ro.build.tags",
        "ro.build.type",
        "ro.build.flavor",
        "ro.debuggable",
        "ro.secure"
    )

    /**
     * Resolved once, on first use, by reflection. It stays null when the class or method can't be
     * found, and readProps then keeps only the Build values.
     */
    private val propGetter: Method? by lazy {
        try {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The errors list tells which entries are fallbacks rather than real readings. For example, a
     * failed maps read leaves hookMapLines empty and puts "maps" in errors. readProps and
     * hookClasses never add tags.
     */
    fun collect(context: Context): Map<String, Any?> {
        val errors = ArrayList<String>()
        val out = HashMap<String, Any?>()
        out["statusText"] = readStatus(errors)
        out["debuggerConnected"] = debuggerAttached(errors)
        out["debuggable"] = isDebuggable(context, errors)
        out["suFound"] = suFound(errors)
        out["props"] = readProps()
        out["hookClasses"] = hookClasses()
        out["hookMapLines"] = mapHits(errors)
        out["errors"] = errors
        return out
    }

    /**
     * A debugger counts as present if one is attached now or if the process is waiting for one to
     * attach.
     */
    private fun debuggerAttached(errors: MutableList<String>): Boolean = try {
        Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    } catch (_: Throwable) {
        errors.add("debugger")
        false
    }

    private fun isDebuggable(context: Context, errors: MutableList<String>): Boolean = try {
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    } catch (_: Throwable) {
        errors.add("debuggable")
        false
    }

    /**
     * Works in two passes. Fixed locations count on existence alone, while each PATH entry counts
     * only if dir/su exists and is executable. A candidate already in hits is skipped, so
     * /system/bin in PATH, or a directory listed twice, never adds the same path again.
     */
    private fun suFound(errors: MutableList<String>): List<String> {
        val hits = ArrayList<String>()
        for (p in SU_PATHS) {
            try {
                if (File(p).exists()) hits.add(p)
            } catch (_: Throwable) {
                errors.add("su:$p")
            }
        }
        // A missing PATH becomes an empty string, whose split yields one empty entry that the
        // check below skips.
        val pathEnv = System.getenv("PATH").orEmpty()
        for (dir in pathEnv.split(':')) {
            if (dir.isEmpty()) continue
            val candidate = "$dir/su"
            if (candidate in hits) continue
            try {
                val f = File(candidate)
                if (f.exists() && f.canExecute()) {
                    hits.add(candidate)
                }
            } catch (_: Throwable) {
                errors.add("su:$candidate")
            }
        }
        return hits
    }

    /**
     * Starts from Build fields, then lets the reflected getter overwrite matching keys, and
     * finally drops empty values. A key is therefore absent, rather than empty, when neither
     * source gave it a value.
     */
    private fun readProps(): Map<String, String> {
        val out = HashMap<String, String>()
        out["ro.product.model"] = Build.MODEL ?: ""
        out["ro.product.brand"] = Build.BRAND ?: ""
        out["ro.product.name"] = Build.PRODUCT ?: ""
        out["ro.product.device"] = Build.DEVICE ?: ""
        out["ro.product.manufacturer"] = Build.MANUFACTURER ?: ""
        out["ro.hardware"] = Build.HARDWARE ?: ""
        out["ro.board.platform"] = Build.BOARD ?: ""
        out["ro.build.tags"] = Build.TAGS ?: ""
        out["ro.build.type"] = Build.TYPE ?: ""

        val getter = propGetter
        if (getter != null) {
            for (key in PROP_KEYS) {
                try {
                    val v = getter.invoke(null, key) as? String
                    // A null or empty result leaves the Build value in place instead of erasing
                    // it.
                    if (!v.isNullOrEmpty()) out[key] = v
                } catch (_: Throwable) {
                    // Ignore — may be unreadable.
                }
            }
        }
        // Removes entries such as a Build field that was null and stored as an empty string.
        out.values.removeAll { it.isEmpty() }
        return out
    }

    /**
     * A missing or unreadable file gives an empty string without an error tag. Only an exception
     * adds "status".
     */
    private fun readStatus(errors: MutableList<String>): String = try {
        val f = File("/proc/self/status")
        if (f.exists() && f.canRead()) f.readText() else ""
    } catch (_: Throwable) {
        errors.add("status")
        ""
    }

    /**
     * Looks each name up in this object's class loader with initialize set to false, so a found
     * class runs no static code. A name is reported only when the lookup succeeds.
     */
    private fun hookClasses(): List<String> {
        val loader = IntegrityProbe::class.java.classLoader
        val hits = ArrayList<String>()
        for (name in HOOK_CLASSES) {
            try {
                Class.forName(name, false, loader)
                hits.add(name)
            } catch (_: Throwable) {
                // absent
            }
        }
        return hits
    }

    /**
     * Reads line by line and lowercases each line so the needle match ignores case. It stops at
     * end of file, after 40 kept lines, or once the counted size reaches the byte cap. The count
     * adds the line length plus one for the newline, so it counts characters, not encoded bytes.
     * Kept lines are cut to 160 characters, so a 300-character match returns only its first 160.
     */
    private fun mapHits(errors: MutableList<String>): List<String> {
        val out = ArrayList<String>()
        try {
            val f = File("/proc/self/maps")
            BufferedReader(f.inputStream().reader(Charsets.UTF_8), 8 * 1024).use { r ->
                var bytesRead = 0L
                // The limits are checked before each read, so the line that crosses the byte cap
                // is still examined.
                while (out.size < MAP_MAX_LINES && bytesRead < MAP_MAX_BYTES) {
                    val line = r.readLine() ?: break
                    bytesRead += line.length + 1
                    val lower = line.lowercase(Locale.ROOT)
                    if (MAP_NEEDLES.any { lower.contains(it) }) {
                        out.add(if (line.length > 160) line.substring(0, 160) else line)
                    }
                }
            }
        } catch (_: Throwable) {
            errors.add("maps")
        }
        return out
    }

    /**
     * Caps for the maps scan: kept lines, and counted input of 4 * 1024 * 1024 = 4194304
     * characters.
     */
    private const val MAP_MAX_LINES = 40
    private const val MAP_MAX_BYTES = 4L * 1024 * 1024

    // 조각 문자열을 이어 붙입니다.
    private fun join(a: String, b: String): String = a + b
}
