/*
 * Completes the task source with the initialized app's name and options. The plugin parameter is
 * accepted but not kept, and a source can be completed only once.
 */
package pigeon

import com.google.android.gms.tasks.TaskCompletionSource
import core.AppInitResult
import core.FirebaseCorePlugin
import firebase.AppInstance

/** Completes [task] with the result of the initialized [app]. */
class InitializeAppTask(plugin: FirebaseCorePlugin, private val app: AppInstance, private val task: TaskCompletionSource<Any?>) : Runnable {
    override fun run() {
        task.setResult(AppInitResult(app.name, app.options))
    }
}
