/*
 * Turns a Throwable into a MessageSink error with its simple class name as the code and no
 * details. For example, an IllegalArgumentException gives the code IllegalArgumentException.
 */
package pigeon

import app.messaging.MessageSink

/** The reply of a plugin method: a result, or an error whose code is the exception's class name. */
class ResultCallback(private val reply: MessageSink) {
    fun success(result: Any?) = reply.success(result)
    fun error(error: Throwable) = reply.error(error.javaClass.simpleName, error.message, null)
}
