/*
 * Stores an edge's start, its unit direction toward the end, and an offset used to scale bounces.
 */
package app.splash;

import android.graphics.PointF;

import support.Operations;

public final class Edge {
    public final PointF start;
    public final PointF normal;
    public final float offset;

    public Edge(PointF start, PointF end, float offset) {
        this.start = start;
        this.offset = offset;
        PointF normal = Operations.minus(end, start);
        float length = normal.length();
        // start and end must differ, or dividing by a zero length gives non-finite components.
        normal.set(
            normal.x / length,
            normal.y / length
        );
        this.normal = normal;
    }
}
