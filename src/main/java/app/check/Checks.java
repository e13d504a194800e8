/*
 * Throws IllegalStateException with the message when the condition is false; note that the message
 * comes first.
 */
package app.check;

public final class Checks {
    public static void checkState(String message, boolean condition) {
        if (!condition) throw new IllegalStateException(message);
    }
}
