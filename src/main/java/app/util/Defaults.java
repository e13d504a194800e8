/*
 * Holds the constant DEFAULT_LEVEL of 0 and requests a logger named after the class during static
 * initialization.
 */
package app.util;

import java.util.logging.Logger;

public abstract class Defaults {
    public static final int DEFAULT_LEVEL;

    static {
        DEFAULT_LEVEL = 0;
        Logger.getLogger(Defaults.class.getName());
    }
}
