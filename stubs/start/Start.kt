// The start (the README's start command), a stand-in for the Flutter engine and the Dart side:
// it launches MainActivity under Robolectric, the host, then reads calls from the file named on
// the command line, one a line, delivers each through FlutterActivity, and prints every reply and event.
// A line "!word ..." sets up the devices and servers that the jobs meet (see the README).
package start

import android.os.Looper
import app.messaging.MessageSink
import com.evlaren.app.MainActivity
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchiveParser::class, ShadowArchiveInfo::class])
class Start {
    @Test
    fun run() {
        DocumentsHost.setUp()
        PrinterHost.setUp()
        FirebaseHost.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.eventListener = { channel, event -> say("event $channel ${show(event)}") }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 3)
            if (line.startsWith("!")) {
                directive(activity, words[0].substring(1), line.substringAfter(' ', "").trim())
                continue
            }
            val arguments = if (words.size > 2) plain(JSONObject(words[2])) as Map<String, Any?> else emptyMap()
            var answered = false
            val reply = object : MessageSink {
                override fun success(result: Any?) = answer("success ${show(result)}")
                override fun error(code: String, message: String?, details: Any?) =
                    answer("error $code ${show(message)} ${show(details)}")
                override fun notImplemented() = answer("notImplemented")
                fun answer(text: String) {
                    answered = true
                    say("reply ${words[0]}.${words[1]} $text")
                }
            }
            // No codec lies between the two sides: arguments and replies pass as objects. So a
            // reply of a type that Flutter's standard codec cannot encode is printed here by show,
            // where the codec would throw.
            activity.deliver(words[0], words[1], arguments, reply)
            val until = System.currentTimeMillis() + 10_000
            // Unlike in a running app, the main looper here runs only when idled, so replies and
            // events posted from worker threads show up only while pump runs.
            while (!answered && System.currentTimeMillis() < until) pump(20)
            if (!answered) println("reply ${words[0]}.${words[1]} none within 10 s")
            // Events that follow the reply are awaited until none has come for 1.5 s.
            while (System.currentTimeMillis() - lastSaid < 1500 && System.currentTimeMillis() < until) pump(20)
        }
    }

    private var lastSaid = 0L

    private fun say(text: String) {
        lastSaid = System.currentTimeMillis()
        println(text)
    }

    private fun directive(activity: MainActivity, name: String, rest: String) {
        when (name) {
            // Lets the simulated clock run on, so that delayed tasks such as timeouts fire.
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            else -> if (!DocumentsHost.directive(activity, name, rest) && !PrinterHost.directive(activity, name, rest) &&
                !FirebaseHost.directive(activity, name, rest)) println("unknown directive $name")
        }
    }

    /** Runs what the workers posted to the main thread, for about [millis] of real time. */
    private fun pump(millis: Long) {
        val until = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < until)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("calls", File(args[0]).absolutePath)
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }

        /** JSON to the values the Dart side sends; a string "@file:PATH" stands for that file's bytes. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
            JSONObject.NULL -> null
            is String -> if (value.startsWith("@file:")) File(value.substring(6)).readBytes() else value
            else -> value
        }

        fun show(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> "bytes[${value.size}]"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is String, is Number, is Boolean, is Enum<*> -> value.toString()
            // A message object shows its fields.
            else -> value.javaClass.fields.joinToString(", ", "${value.javaClass.simpleName}{", "}") {
                "${it.name}=${show(it.get(value))}"
            }
        }
    }
}
