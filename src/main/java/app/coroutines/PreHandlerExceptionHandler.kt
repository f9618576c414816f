/*
 * Supplies a coroutine exception handler that passes each exception, with the current thread, to
 * the handler returned by Thread's static getUncaughtExceptionPreHandler. The method is found by
 * reflection on first use and cached in a volatile field; outside API 26 and 27 nothing is looked
 * up or called.
 */
package app.coroutines

import android.os.Build

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import java.lang.reflect.Method
import java.lang.reflect.Modifier

// Forwards coroutine exceptions to the platform's uncaught exception pre-handler on API 26-27.
class PreHandlerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Holds this before the lookup, the Method once found, or null if the lookup failed; a race
     * between threads can only repeat the lookup.
     */
    @Volatile
    private var _preHandler: Any? = this

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT in 26..27) {
            val preHandlerMethod = findPreHandler()
            // invoke(null) is valid because the method was checked to be static; a null or
            // non-handler result skips forwarding.
            val preHandlerInstance = preHandlerMethod?.invoke(null) as? Thread.UncaughtExceptionHandler
            preHandlerInstance?.uncaughtException(Thread.currentThread(), exception)
        }
    }

    // Looks up Thread.getUncaughtExceptionPreHandler once and caches the result; `this` marks "not looked up yet".
    fun findPreHandler(): Method? {
        return _preHandler.let {
            if (it != this)
                it as? Method
            else
                try {
                    val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                    // The public and static check keeps the invoke(null) call from targeting an
                    // instance method or one it cannot access.
                    if (Modifier.isPublic(method.modifiers) && Modifier.isStatic(method.modifiers)) method else null
                } catch (e: Throwable) {
                    null
                }.also {
                    _preHandler = it
                }
        }
    }
}
