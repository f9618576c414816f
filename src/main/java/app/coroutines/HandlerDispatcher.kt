/*
 * Abstract base joining a main-thread coroutine dispatcher with Delay; Main has this type.
 */
package app.coroutines

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

internal abstract class HandlerDispatcher : MainCoroutineDispatcher(), Delay
