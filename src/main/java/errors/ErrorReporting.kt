/*
 * Unwraps an ExecutionException to its cause before replying, and falls back to the wrapper itself
 * when the cause is null.
 */
package errors

import pigeon.ResultCallback
import java.util.concurrent.ExecutionException

object ErrorReporting {
    /** Replies [e] as an error; a task failure awaited with Tasks.await arrives wrapped, so its cause is replied. */
    fun report(callback: ResultCallback, e: Exception) = callback.error(if (e is ExecutionException) e.cause ?: e else e)
}
