// Part of the start (a stand-in host): sets up what the printer jobs meet. Filled in by that part.
package start

import com.evlaren.app.MainActivity

object PrinterHost {
    fun setUp() {}

    /** Handles a "!name rest" line of the calls file; false when the name is not this part's. */
    fun directive(activity: MainActivity, name: String, rest: String): Boolean = false
}
