/*
 * setEnabled stores the flag before notifying the subclass, so onEnabledChanged sees the new
 * value. onBack does nothing unless it is overridden.
 */
package app.dispatch;

/** A back callback; only enabled ones receive a back. */
public abstract class BackCallback {
    public boolean enabled;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        onEnabledChanged(enabled);
    }

    public abstract void onEnabledChanged(boolean enabled);

    public void onBack() { }
}
