/*
 * Snapshot of a BackEvent's touch position, progress, swipe edge and frame time. The values are
 * copied into final fields at construction, so later changes to the event do not show here.
 * toString prints all five values.
 */
package app.backnav;

import app.dispatch.BackEvent;

public final class BackEventData {
    public final float progress;

    public final long frameTimeMillis;

    public final float touchX;

    public final float touchY;

    public final int swipeEdge;

    public BackEventData(BackEvent backEvent) {
        this.touchX = backEvent.touchX;
        this.touchY = backEvent.touchY;
        this.progress = backEvent.progress;
        this.swipeEdge = backEvent.swipeEdge;
        this.frameTimeMillis = backEvent.frameTimeMillis;
    }

    @Override
    public final String toString() {
        return "BackEventCompat(touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + ", frameTimeMillis=" + this.frameTimeMillis + ")";
    }
}
