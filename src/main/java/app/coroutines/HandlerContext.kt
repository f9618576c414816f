/*
 * The main-thread dispatcher behind Main: runs each block on an Android Handler and resumes
 * delayed coroutines with delayed messages on it. Its immediate form runs a block in place when
 * already on the handler's looper.
 */
package app.coroutines

import android.os.Handler
import android.os.Looper

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Runnable

internal class HandlerContext private constructor(
    private val handler: Handler,
    private val invokeImmediately: Boolean,
) : HandlerDispatcher() {
    constructor(handler: Handler) : this(handler, false)

    override val immediate: HandlerContext = if (invokeImmediately) this else HandlerContext(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
