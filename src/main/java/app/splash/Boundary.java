/*
 * Builds the four edges of a rectangle that droplets bounce off, chained corner to corner: up the
 * left side, across the top, down the right side and back along the bottom.
 */
package app.splash;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

public final class Boundary {
    public final List<Edge> edges;

    /**
     * The radius argument becomes every edge's offset, which the physics step multiplies into the
     * velocity after a bounce.
     */
    public Boundary(RectF rect, float radius) {
        this.edges = Arrays.asList(
            new Edge(
                new PointF(rect.left, rect.bottom),
                new PointF(rect.left, rect.top),
                radius
            ),
            new Edge(
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                radius
            ),
            new Edge(
                new PointF(rect.right, rect.top),
                new PointF(rect.right, rect.bottom),
                radius
            ),
            new Edge(
                new PointF(rect.right, rect.bottom),
                new PointF(rect.left, rect.bottom),
                radius
            )
        );
    }
}
