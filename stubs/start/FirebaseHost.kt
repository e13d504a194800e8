// Part of the start (a stand-in host): plays the Firestore backend of the firebase jobs. It seeds
// documents per app and loads named queries, as a loaded bundle would.
package start

import com.evlaren.app.MainActivity
import firestore.Database
import org.json.JSONObject

object FirebaseHost {
    fun setUp() {}

    /** Handles a "!name rest" line of the calls file; false when the name is not this part's. */
    @Suppress("UNCHECKED_CAST")
    fun directive(activity: MainActivity, name: String, rest: String): Boolean {
        val words = rest.split(Regex("\\s+"), limit = 3)
        when (name) {
            // !doc APP PATH {json}: stores (or replaces) the document at PATH.
            "doc" -> Database.of(words[0]).put(words[1], Start.plain(JSONObject(words[2])) as Map<String, Any?>)
            // !namedQuery APP NAME COLLECTION: loads a query NAME that reads the collection.
            "namedQuery" -> Database.of(words[0]).namedQueries[words[1]] = words[2]
            else -> return false
        }
        return true
    }
}
