/*
 * Exercises FirebaseCorePlugin's channel methods under Robolectric against an in-memory Firestore
 * backend: initializing apps, aggregate queries, pipelines and named queries. Each test uses its
 * own app name because Database.of keeps each name's documents for the whole run. It seeds
 * documents straight into that Database and sends calls whose JSON arguments Start.plain turns
 * into a map.
 */
package core

import android.os.Looper
import app.messaging.MessageSink
import firestore.Database
import messages.AggregateResultMessage
import messages.AppMessage
import messages.FirestorePlugin
import messages.PipelineSnapshotMessage
import messages.QuerySnapshotMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Start

@RunWith(RobolectricTestRunner::class)
class FirebaseCorePluginTest {
    private val plugin = FirebaseCorePlugin(RuntimeEnvironment.getApplication())

    /** Calls the channel handler and runs the main looper until it replies: the result, or "code: message". */
    @Suppress("UNCHECKED_CAST")
    private fun call(method: String, json: String): Any? {
        // The marker "none" means no reply yet, since null is itself a possible result.
        var answer: Any? = "none"
        plugin.onCall(method, Start.plain(JSONObject(json)) as Map<String, Any?>, object : MessageSink {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "$code: $message" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Polls the main looper for at most five seconds; an unanswered call returns "none".
        val until = System.currentTimeMillis() + 5000
        while (answer == "none" && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer
    }

    private fun app(name: String, vararg docs: Pair<String, Map<String, Any?>>) {
        call("initializeApp", """{"appName":"$name","options":{"apiKey":"k","appId":"a","projectId":"p","tenantId":"t"}}""")
        docs.forEach { Database.of(name).put(it.first, it.second) }
    }

    @Test
    fun initializeApp() {
        // Without projectId, initializing still succeeds and stores the tenant id under the app
        // name; without appId it fails with the message shown.
        assertEquals("b1", (call("initializeApp", """{"appName":"b1","options":{"apiKey":"k","appId":"a","tenantId":"t"}}""") as AppInitResult).name)
        assertEquals("t", FirebaseCorePlugin.tenantIds["b1"])
        assertEquals("IllegalArgumentException: ApplicationId must be set.", call("initializeApp", """{"appName":"b1x","options":{"apiKey":"k"}}"""))
    }

    @Test
    fun aggregateQuery() {
        // Only direct children of c are aggregated, not c/b/d/e or o/a: COUNT 2, SUM of n 1+2=3,
        // AVERAGE of n 1.5, SUM of x 1.5 from c/a alone, and AVERAGE of the absent y null, with
        // every number arriving as a Double.
        app("b2", "c/a" to mapOf("n" to 1, "x" to 1.5), "c/b" to mapOf("n" to 2), "c/b/d/e" to mapOf("n" to 9), "o/a" to mapOf("n" to 7))
        val fields = """[{"type":"COUNT"},{"type":"SUM","field":"n"},{"type":"AVERAGE","field":"n"},{"type":"SUM","field":"x"},{"type":"AVERAGE","field":"y"},{"type":"COUNT"}]"""
        val results = call("aggregateQuery", """{"app":"b2","path":"c","source":"SERVER","fields":$fields}""") as List<*>
        assertEquals(listOf(2.0, 3.0, 1.5, 1.5, null, 2.0), results.map { (it as AggregateResultMessage).value })
        // An unknown app name fails with the app registry's IllegalStateException.
        assertEquals("IllegalStateException: FirebaseApp with name b2x doesn't exist.",
            call("aggregateQuery", """{"app":"b2x","path":"c","source":"SERVER","fields":$fields}"""))
        // With the remote store's network turned off, a SERVER aggregate fails with the
        // FirestoreException shown.
        FirestorePlugin.getFirestore(AppMessage("b2")).client.components.remoteStore.networkEnabled = false
        assertEquals("FirestoreException: Failed to get result from server.",
            call("aggregateQuery", """{"app":"b2","path":"c","source":"SERVER","fields":$fields}"""))
    }

    @Test
    fun executePipeline() {
        app("b3", "c/a" to mapOf("n" to 1), "c/b" to mapOf("n" to 2), "c/c" to mapOf("n" to 3))
        // limit 2 keeps c/a and c/b, the first two documents in the order Database stored them.
        val stages = """[{"stage":"collection","path":"c"},{"stage":"limit","limit":2}]"""
        val snapshot = call("executePipeline", """{"app":"b3","stages":$stages}""") as PipelineSnapshotMessage
        assertEquals(listOf("c/a", "c/b"), snapshot.results.map { it.path })
        assertEquals(mapOf("n" to 2), snapshot.results[1].data)
        assertEquals("IllegalArgumentException: Unknown pipeline stage: sort",
            call("executePipeline", """{"app":"b3","stages":[{"stage":"sort"}]}"""))
    }

    @Test
    fun namedQueryGet() {
        app("b4", "c/a" to mapOf("n" to 1), "o/b" to mapOf("n" to 2))
        // Named query q points at collection c, so o/b is left out.
        Database.of("b4").namedQueries["q"] = "c"
        val options = """{"source":"CACHE","serverTimestampBehavior":"ESTIMATE"}"""
        val snapshot = call("namedQueryGet", """{"app":"b4","name":"q","options":$options}""") as QuerySnapshotMessage
        assertEquals(listOf("c/a"), snapshot.documents.map { it.path })
        // An unloaded name fails with a NullPointerException carrying the loadBundle hint.
        assertEquals("NullPointerException: Named query has not been found. Please check it has been loaded properly via loadBundle().",
            call("namedQueryGet", """{"app":"b4","name":"z","options":$options}"""))
    }
}
