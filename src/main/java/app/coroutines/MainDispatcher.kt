/*
 * Creates Main, the main-thread dispatcher, from an asynchronous Handler on the main looper. The
 * handler comes from Handler.createAsync on API 28 and later, or from a hidden three-argument
 * constructor found by reflection before that.
 */
@file:JvmName("MainDispatcher")

package app.coroutines

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

// Null when the main-thread dispatcher could not be created.
@JvmField
internal val Main: HandlerDispatcher? = runCatching {
    // Reflection errors thrown inside createHandler are also caught here.
    HandlerContext(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

@Volatile
private var choreographer: Choreographer? = null

fun createHandler(looper: Looper, async: Boolean): Handler {
    return when {
        // Messages from an async handler are not held back by synchronization barriers; a
        // synchronous handler needs no reflection.
        !async -> Handler(looper)
        Build.VERSION.SDK_INT >= 28 -> Handler::class.java.getDeclaredMethod(
            "createAsync", Looper::class.java
        ).invoke(null, looper) as Handler
        else -> try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            ).newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            Handler(looper)
        }
    }
}
