/*
 * Holds a droplet's last position, read and written under a lock on itself.
 */
package app.splash;

import android.graphics.PointF;

public final class PointSnapshot {
    public float x;
    public float y;

    public PointSnapshot(PointF point) {
        x = point.x;
        y = point.y;
    }
}
