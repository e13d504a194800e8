/*
 * Handles the firebase channel's initializeApp and passes every other method unchanged to
 * FirestorePlugin. initializeApp wraps the reply in ResultReply and ResultCallback. The answer is
 * therefore posted to the main thread, and an error's code is the exception's class name. The work
 * runs as a BackgroundWorker on the shared cached thread pool and completes a
 * TaskCompletionSource. That source's listener, also on the pool, turns success or failure into
 * the reply.
 */
package core

import android.content.Context
import app.background.BackgroundWorker
import app.messaging.MessageSink
import channels.ResultReply
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import messages.FirestorePlugin
import pigeon.ResultCallback

/** The "firebase" channel: initializeApp is its own; every other method goes on to the Firestore plugin. */
class FirebaseCorePlugin(@JvmField val applicationContext: Context) : FlutterActivity.ChannelHandler {

    override fun onCall(method: String, arguments: Map<String, Any?>, reply: MessageSink) {
        if (method != "initializeApp") return FirestorePlugin.onCall(method, arguments, reply)
        // appName and options are cast to non-null types, so each must be present with that type.
        initializeApp(arguments["appName"] as String, AppOptionsMessage(arguments["options"] as Map<*, *>), ResultCallback(ResultReply(reply)))
    }

    /** Initializes the app on a worker (kind 7 blocks until the app is ready) and replies with its result. */
    fun initializeApp(name: String, options: AppOptionsMessage, callback: ResultCallback) {
        val source = TaskCompletionSource<Any?>()
        FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundWorker(this, options, name, source, 7))
        // The listener is attached after the worker is queued; a task that has already completed
        // still notifies a listener added later.
        source.task.addOnCompleteListener(FlutterFirebasePlugin.cachedThreadPool) {
            if (it.isSuccessful) callback.success(it.result) else callback.error(it.exception!!)
        }
    }

    companion object {
        /** Tenant ids by app name. */
        @JvmField
        val tenantIds = java.util.concurrent.ConcurrentHashMap<String, String>()
    }
}
