/*
 * Final IntBase subclass that passes its value straight to the IntBase constructor.
 */
package app.util;

import app.background.IntBase;

public final class IntValue extends IntBase {
    public IntValue(int value) {
        super(value);
    }
}
