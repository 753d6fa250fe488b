/*
 * Runs one physics tick on the view's Timer thread: for each released droplet it applies gravity,
 * moves it, bounces it off any boundary edge crossed during the tick, queues a vibration for a
 * hard bounce, extends its trail and removes it from the engine five seconds after release.
 */
package app.splash;

import android.graphics.PointF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import kotlin.Pair;
import support.Operations;

public final class PhysicsTask extends TimerTask {
    public final SplashEngine engine;

    public PhysicsTask(SplashEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        long currentTime = SystemClock.uptimeMillis();
        // Seconds since the previous tick; the view resets lastFrameTime just before scheduling,
        // so the first tick is not measured from an earlier session.
        float deltaTime = (currentTime - engine.lastFrameTime) / 1000f;
        engine.lastFrameTime = currentTime;

        List<Droplet> droplets = new ArrayList<>();
        // Droplets still held by a pointer are skipped; only released ones move.
        for (Droplet droplet : engine.droplets) {
            if (droplet.released) droplets.add(droplet);
        }
        int index = 0;
        for (Droplet droplet : droplets) {
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            boolean enableVibration;
            // ----- bounce vibration -----
            // only droplets near either end of the released list may vibrate
            if (index < 5 || droplets.size() - 1 - index < 5) {
                if (droplet.bounces < 10) enableVibration = true;
                else enableVibration = false;
            } else {
                enableVibration = false;
            }
            // ----- apply gravity -----
            droplet.velocity.y += engine.density * 3f * deltaTime;
            droplet.position.set(Operations.plus(
                droplet.position,
                Operations.times(droplet.velocity, deltaTime)
            ));
            // ----- edge collision detection and collision response -----
            PointF previousVelocity = new PointF(
                droplet.velocity.x,
                droplet.velocity.y
            );
            List<Pair<Edge, Float>> pairs = new ArrayList<>(engine.boundary.edges.size());
            for (Edge edge : engine.boundary.edges) {
                // Cross product of velocity and edge direction, positive when moving toward the
                // inner side. For the bottom edge, direction (-1, 0), a fall at (0, 10) gives 10,
                // while a rise gives -10 and is ignored.
                float cross = droplet.velocity.x * edge.normal.y - droplet.velocity.y * edge.normal.x;
                float time;
                if (cross <= 0) {
                    // -float32max means this edge does not interfere directly
                    time = -Float.MAX_VALUE;
                } else {
                    PointF relative = Operations.minus(droplet.position, edge.start);
                    // Seconds since the droplet came within radius of the edge line: the distance
                    // past contact divided by the approach speed.
                    time = (
                        relative.x * edge.normal.y -
                        relative.y * edge.normal.x +
                        droplet.radius
                    ) / cross;
                }
                pairs.add(new Pair<>(edge, time));
            }
            List<Pair<Edge, Float>> hits = new ArrayList<>();
            for (Pair<Edge, Float> pair : pairs) {
                float time = pair.getSecond();
                // An edge counts as hit when that time is non-negative and under 1.1 times this
                // tick.
                if (deltaTime > time / 1.1f && time >= 0) {
                    hits.add(pair);
                }
            }
            for (Pair<Edge, Float> pair : hits) {
                Edge edge = pair.getFirst();
                float time = pair.getSecond();

                PointF normalComponent = Operations.times(
                    edge.normal,
                    droplet.velocity.x * edge.normal.x +
                    droplet.velocity.y * edge.normal.y
                );
                PointF tangent = new PointF(
                    -edge.normal.y,
                    edge.normal.x
                );
                PointF tangentComponent = Operations.times(
                    tangent,
                    droplet.velocity.x * tangent.x +
                    droplet.velocity.y * tangent.y
                );
                // The new velocity keeps its part along the edge and reverses its perpendicular
                // part scaled by offset: with offset 0.5, (0, 10) against the bottom edge becomes
                // (0, -5).
                tangentComponent = Operations.times(tangentComponent, edge.offset);

                PointF velocity = Operations.minus(normalComponent, tangentComponent);
                // Rewinds the droplet to the moment of contact along the old velocity, then
                // replays that time with the new one.
                PointF position = Operations.minus(
                    droplet.position,
                    Operations.times(droplet.velocity, time)
                );
                position = Operations.plus(position, Operations.times(velocity, time));
                droplet.position.set(position);
                droplet.velocity.set(velocity);
            }
            if (enableVibration) {
                float deltaV = Operations
                    .minus(droplet.velocity, previousVelocity)
                    .length() / engine.density;
                if (deltaV >= 1) {
                    engine.vibration.queue.offer(30L);
                    droplet.bounces++;
                }
            }

            // ---- extend trail and free droplet ----
            droplet.extendTrail();
            // Removing from the engine list mid-loop does not disturb the loop, which walks the
            // local filtered list.
            if (droplet.age() > 5) {
                engine.droplets.remove(droplet);
            }

            index++;
        }
    }
}
