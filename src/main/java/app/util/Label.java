package app.util;

import java.util.Objects;

public final class Label {
    public final String value;

    public Label(String str, int i) {
        // Mode 1 accepts null, and every other mode rejects it.
        switch (i) {
            case 1:
                this.value = str;
                return;
            default:
                Objects.requireNonNull(str);
                this.value = str;
                return;
        }
    }
}
