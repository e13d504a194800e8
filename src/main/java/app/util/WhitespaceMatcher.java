/*
 * NamedValue whose toString returns the given text. WHITESPACE is a shared instance, and
 * LEADING_ZEROS is 27, the leading zero count of 31.
 */
package app.util;

public final class WhitespaceMatcher extends NamedValue {
    public static final WhitespaceMatcher WHITESPACE = new WhitespaceMatcher("CharMatcher.whitespace()");
    public static final int LEADING_ZEROS = Integer.numberOfLeadingZeros(31);

    public WhitespaceMatcher(String text) {
        super(text);
    }
}
