/*
 * An immutable record of one back gesture frame: its touch position, progress, swipe edge and
 * frame time, all set once in the constructor.
 */
package app.dispatch;

public final class BackEvent {
    public final float touchX, touchY, progress;
    public final int swipeEdge;
    public final long frameTimeMillis;

    public BackEvent(float touchX, float touchY, float progress, int swipeEdge, long frameTimeMillis) {
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
        this.frameTimeMillis = frameTimeMillis;
    }
}
