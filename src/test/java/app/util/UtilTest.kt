/*
 * Checks that a fresh Stopwatch reads zero and prints 0.000 ns, and that starting it twice throws
 * IllegalStateException with this exact message.
 */
package app.util

import org.junit.Assert.*
import org.junit.Test

class UtilTest {
    @Test fun stopwatch() {
        val w = Stopwatch()
        assertEquals(0L, w.elapsed())
        assertEquals("0.000 ns", w.toString())
        w.start()
        assertTrue(w.running)
        val e = assertThrows(IllegalStateException::class.java) { w.start() }
        assertEquals("This stopwatch is already running.", e.message)
    }

    /**
     * IntValue keeps the int it was built with.
     */
    @Test fun intValue() = assertEquals(7, IntValue(7).value)
}
