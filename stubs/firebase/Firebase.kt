// Stand-in for the Firebase SDK's app registry (not served): apps by name with their options.
package firebase

import android.content.Context

class AppOptions(
    @JvmField val applicationId: String?, @JvmField val apiKey: String?, @JvmField val databaseUrl: String?, @JvmField val gaTrackingId: String?,
    @JvmField val gcmSenderId: String?, @JvmField val storageBucket: String?, @JvmField val clientId: String?, @JvmField val projectId: String?,
)

class AppInstance(@JvmField val name: String, @JvmField val options: AppOptions) {
    companion object {
        private val apps = HashMap<String, AppInstance>()

        /**
         * A name already taken returns the existing app here; FirebaseApp.initializeApp throws
         * IllegalStateException instead.
         */
        @Synchronized
        fun initialize(context: Context, options: AppOptions, name: String) = apps.getOrPut(name) { AppInstance(name, options) }

        @Synchronized
        fun getInstance(name: String) = apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}
