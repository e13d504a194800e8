/*
 * Reads an app's options from the map the Dart side sends. Each key is cast to a nullable String,
 * so a missing key gives null and a non-string value throws ClassCastException. The result class
 * pairs an app's name with its options for the initializeApp reply.
 */
package core

import firebase.AppOptions

/** The options of an app as the Dart side sends them. */
class AppOptionsMessage(m: Map<*, *>) {
    @JvmField val apiKey = m["apiKey"] as String?
    @JvmField val appId = m["appId"] as String?
    @JvmField val databaseUrl = m["databaseUrl"] as String?
    @JvmField val messagingSenderId = m["messagingSenderId"] as String?
    @JvmField val projectId = m["projectId"] as String?
    @JvmField val storageBucket = m["storageBucket"] as String?
    @JvmField val trackingId = m["trackingId"] as String?
    @JvmField val clientId = m["clientId"] as String?
    @JvmField val tenantId = m["tenantId"] as String?
}

/** The reply to initializeApp: the app's name and options. */
class AppInitResult(@JvmField val name: String, @JvmField val options: AppOptions)
