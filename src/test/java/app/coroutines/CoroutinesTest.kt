/*
 * Checks under Robolectric that Main posts coroutines to the main looper in launch order and that
 * delay resumes through a delayed message, which cancelling removes. It also checks that the
 * immediate form runs in place only on the main thread, that createHandler makes asynchronous
 * handlers only when asked, and that PreHandlerExceptionHandler caches and forwards only on API 26
 * and 27. Nothing queued runs until a test calls idle or idleFor, so each test steps the main
 * looper by hand and asserts between steps.
 */
package app.coroutines

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message

import kotlin.concurrent.thread
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    /**
     * Main is nullable, as the !! shows; every test here needs it present.
     */
    private val main = Main!!
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Sets Build.VERSION.SDK_INT through reflection for the block and puts back 35 in finally, so
     * a failing block still leaves the level the other assertions expect.
     */
    private fun <T> onSdk(sdk: Int, block: () -> T): T {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun mainRunsCoroutinesInOrderOnTheMainLooper() {
        val ran = mutableListOf<String>()
        CoroutineScope(main).launch { ran += "first on ${Thread.currentThread() == Looper.getMainLooper().thread}" }
        CoroutineScope(main).launch { ran += "second" }
        // dispatch only posts to the handler, so neither block has run before the looper is idled.
        assertEquals(listOf<String>(), ran)
        looper.idle()
        assertEquals(listOf("first on true", "second"), ran)
    }

    @Test
    fun delayResumesAfterItsTimeAndACancelledDelayIsRemoved() {
        var done = false
        CoroutineScope(main).launch { delay(1000); done = true }
        // At 999 ms the 1000 ms delayed message is still pending; the next millisecond reaches it.
        looper.idleFor(Duration.ofMillis(999))
        assertFalse(done)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(done)
        val job = CoroutineScope(main).launch { delay(1000) }
        looper.idle()
        // The second job is parked in delay, so its resume message is still queued and the next
        // task time is not zero.
        assertNotEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        job.cancel()
        looper.idle()
        // Cancelling runs invokeOnCancellation, which removes the queued block and leaves the
        // queue empty.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun immediateRunsInPlaceOnlyOnTheMainThread() {
        var ran = false
        // On the main thread the immediate form needs no dispatch, so launch runs the body at once
        // and ran is true without idling.
        CoroutineScope(main.immediate).launch { ran = true }
        assertTrue(ran)
        // Plain Main always reports a dispatch is needed, even on the main thread.
        assertTrue(main.isDispatchNeeded(EmptyCoroutineContext))
        var offMain = false
        // Off the main thread Looper.myLooper() differs from the handler's looper, so even the
        // immediate form must dispatch.
        thread { offMain = main.immediate.isDispatchNeeded(EmptyCoroutineContext) }.join()
        assertTrue(offMain)
    }

    @Test
    fun createHandlerIsAsyncOnlyWhenAsked() {
        // Sends a message obtained for the handler and reads back the asynchronous flag that the
        // send gives it.
        fun isAsync(handler: Handler) = Message.obtain(handler).also { handler.sendMessage(it) }.isAsynchronous
        assertFalse(isAsync(createHandler(Looper.getMainLooper(), false)))
        assertTrue(isAsync(createHandler(Looper.getMainLooper(), true)))
        // API 27 is expected to give an asynchronous handler too.
        assertTrue(onSdk(27) { isAsync(createHandler(Looper.getMainLooper(), true)) })
    }

    @Test
    fun preHandlerIsLoadedByCoroutinesAndUsedOnlyOnApi26And27() {
        // Reads the platform exception handlers that kotlinx.coroutines loads, through its
        // internal function, and expects exactly one PreHandlerExceptionHandler among them.
        val loaded = Class.forName("kotlinx.coroutines.internal.CoroutineExceptionHandlerImplKt")
            .getMethod("getPlatformExceptionHandlers").invoke(null) as Collection<*>
        val handler = loaded.filterIsInstance<PreHandlerExceptionHandler>().single()
        val cached = { ReflectionHelpers.getField<Any?>(handler, "_preHandler") }
        CoroutineScope(main).launch { throw IllegalStateException("on 35") }
        looper.idle()
        // On 35 the cached field is expected to hold the handler itself after a failure.
        assertSame(handler, cached())
        onSdk(26) {
            CoroutineScope(main).launch { throw IllegalStateException("on 26") }
            looper.idle()
        }
        // After a failure on 26 the field is expected to be null.
        assertNull(cached())

        val seen = mutableListOf<Pair<Thread, Throwable>>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> seen += t to e }
        // Points the field at Thread.getDefaultUncaughtExceptionHandler, so forwarding on 27
        // reaches the recorder installed above, while the call on 35 must reach nothing.
        ReflectionHelpers.setField(handler, "_preHandler", Thread::class.java.getMethod("getDefaultUncaughtExceptionHandler"))
        val error = IllegalStateException("forwarded")
        try {
            handler.handleException(EmptyCoroutineContext, error)
            assertEquals(listOf<Pair<Thread, Throwable>>(), seen)
            onSdk(27) { handler.handleException(EmptyCoroutineContext, error) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // Exactly one forwarded pair, on the calling thread with the same error object.
        assertEquals(listOf(Thread.currentThread() to error), seen)
    }
}
