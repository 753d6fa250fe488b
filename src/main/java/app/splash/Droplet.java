/*
 * Holds one droplet's motion, paint and trail, shared across threads: touch input creates and
 * releases it, the physics step moves it and calls extendTrail, and drawing reads snapshot, the
 * paints and age(). released and releaseTime are volatile and snapshot is locked so those reads
 * see current values.
 */
package app.splash;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import support.Operations;

public final class Droplet {
    public final PointF position;
    public final float radius;
    public final int color;
    public final int trailColor;
    public volatile boolean released;
    public int bounces;

    public final PointF velocity = new PointF();
    public final PointSnapshot snapshot;
    public final Paint fillPaint;
    /**
     * Stays at Long.MAX_VALUE until release, so age() is a large negative number before then.
     */
    public volatile long releaseTime = Long.MAX_VALUE;

    public final Path trail = new Path();
    public final PointF lastPoint;
    public final Paint trailPaint;

    public Droplet(
        PointF position,
        float radius,
        int color,
        int trailColor,
        int mask
    ) {
        // Bit 4 of mask overrides color with blue and bit 8 overrides trailColor; the touch
        // handler passes 12, setting both.
        if ((mask & 4) != 0) color = Color.BLUE;
        if ((mask & 8) != 0) trailColor = Color.rgb(0, 200, 255);

        this.position = position;
        this.radius = radius;
        this.color = color;
        this.trailColor = trailColor;
        this.snapshot = new PointSnapshot(position);

        fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);

        trail.moveTo(position.x, position.y);
        lastPoint = new PointF(position.x, position.y);
        trailPaint = new Paint();
        trailPaint.setColor(Color.TRANSPARENT);
        trailPaint.setAntiAlias(true);
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(radius * 0.2f);
    }

    /**
     * alpha is a transparency: the alpha byte is round((1 - alpha) * 255) clamped to 0..255, so
     * 0.7 gives 77 and 1 gives 0, while the low 24 color bits are kept.
     */
    public int withAlpha(int color, float alpha) {
        float value = (1 - alpha) * 255f;
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        int a = Math.round(value);
        IntRange range = new IntRange(0, 255);
        if (range.isEmpty()) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: " + range + ".");
        }
        if (a < range.getStart()) {
            a = range.getStart();
        } else if (a > range.getEndInclusive()) {
            a = range.getEndInclusive();
        }
        return (color & 0x00FFFFFF) | (a << 24);
    }

    public void extendTrail() {
        synchronized (snapshot) {
            snapshot.x = position.x;
            snapshot.y = position.y;
        }

        if (released) return;

        if (Intrinsics.areEqual(position, lastPoint)) return;
        PointF midpoint = Operations.times(Operations.plus(position, lastPoint), 0.5f);
        // Each segment ends halfway between the old and new points with the old point as control,
        // which gives a smooth curve; equal points are skipped above so no empty segment is added.
        trail.quadTo(lastPoint.x, lastPoint.y, midpoint.x, midpoint.y);

        lastPoint.set(position);
    }

    public float age() {
        return (SystemClock.uptimeMillis() - releaseTime) / 1000f;
    }
}
