/*
 * Turned on and off by the lifecycle, then released once at the end.
 */
package app.backnav;

public interface BackController {
    void setActive(boolean active);

    void release();
}
