package app.backnav;

import app.dispatch.BackEvent;

public final class BackEventData {
    public final float progress;

    public final long frameTimeMillis;

    public final float touchX;

    public final float touchY;

    public final int swipeEdge;

    /**
     * All fields are primitives copied once, so later changes to the BackEvent never show here.
     */
    public BackEventData(BackEvent backEvent) {
        float touchX = backEvent.touchX;
        float touchY = backEvent.touchY;
        float progress = backEvent.progress;
        int swipeEdge = backEvent.swipeEdge;
        long frameTimeMillis = backEvent.frameTimeMillis;
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
        this.frameTimeMillis = frameTimeMillis;
    }

    @Override
    public final String toString() {
        // The text starts with BackEventCompat no matter what this class is called.
        return "BackEventCompat(touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + ", frameTimeMillis=" + this.frameTimeMillis + ")";
    }
}
