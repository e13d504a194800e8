/*
 * Wraps a string. Mode 1 stores it as given, even null. Any other mode first rejects null with a
 * NullPointerException.
 */
package app.util;

import java.util.Objects;

public final class Label {
    public final String value;

    public Label(String value, int mode) {
        switch (mode) {
            case 1:
                this.value = value;
                return;
            default:
                Objects.requireNonNull(value);
                this.value = value;
                return;
        }
    }
}
