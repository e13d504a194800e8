/*
 * A static helper that routes a back to the activity's own onBackPressed.
 */
package app.backnav;

import app.activity.ActivityBase;

public final class ActivityTasks {
    /** Hands the activity its own default back handling. */
    public static void handle(ActivityBase activity) {
        activity.onBackPressed();
    }
}
