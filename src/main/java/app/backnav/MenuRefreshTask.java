/*
 * Runnable that acts on an ActivityBase according to its mode. Mode 0 passes the activity to
 * ActivityTasks.handle. Every other mode calls invalidateOptionsMenu so the options menu is
 * rebuilt.
 */
package app.backnav;

import app.activity.ActivityBase;

public final class MenuRefreshTask implements Runnable {
    public final int mode;

    public final ActivityBase target;

    public MenuRefreshTask(ActivityBase activity, int mode) {
        this.mode = mode;
        this.target = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ActivityTasks.handle(target);
                return;
            default:
                target.invalidateOptionsMenu();
                return;
        }
    }
}
