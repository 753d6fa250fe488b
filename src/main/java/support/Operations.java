package support;

import android.graphics.PointF;

/**
 * PointF arithmetic; each operation returns a new PointF and leaves its arguments as they are.
 */
public final class Operations {
    private Operations() {
    }

    public static PointF plus(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    public static PointF minus(PointF a, PointF b) {
        return new PointF(a.x - b.x, a.y - b.y);
    }

    public static PointF times(PointF a, float factor) {
        return new PointF(a.x * factor, a.y * factor);
    }
}
