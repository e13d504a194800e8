/*
 * Base class whose toString returns the stored text when built with a string, or Object's default
 * toString when built with no arguments. kind records which constructor ran.
 */
package app.util;

public abstract class NamedValue {
    // 0: toString returns the text, 1: default toString
    public final int kind;
    /**
     * Stays null after the no-argument constructor, so getText then returns null.
     */
    public String text;

    public NamedValue() {
        kind = 1;
    }

    public NamedValue(String text) {
        kind = 0;
        this.text = text;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                return text;
            default:
                return super.toString();
        }
    }

    public String getText() {
        return text;
    }
}
