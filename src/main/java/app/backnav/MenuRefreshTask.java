package app.backnav;

import app.activity.ActivityBase;

/**
 * Mode 0 hands the activity to ActivityTasks.handle. Every other mode only rebuilds its options
 * menu.
 */
public final class MenuRefreshTask implements Runnable {
    public final int mode;

    public final ActivityBase target;

    public MenuRefreshTask(ActivityBase activity, int i) {
        this.mode = i;
        this.target = activity;
    }

    @Override
    public final void run() {
        int proceed = this.mode;
        ActivityBase activity = target;
        switch (proceed) {
            case 0:
                ActivityTasks.handle(activity);
                return;
            default:
                activity.invalidateOptionsMenu();
                return;
        }
    }
}
