/*
 * Turns touches into droplets and draws them. Layout creates an engine sized to the view, focus
 * gain starts the physics timer and the vibration thread, and focus loss releases the engine. Each
 * pointer gets a droplet that follows it until lifted, and the droplet is then released with the
 * pointer's tracked velocity; drawing repeats from a copy of the engine's droplet list.
 */
package app.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import support.Operations;
import threads.TaskThread;

public final class SplashView extends View {
    /**
     * One VelocityTracker per active pointer id, obtained on down and recycled on up.
     */
    public Map<Integer, VelocityTracker> velocityTrackers =
        new LinkedHashMap<>();

    public SplashEngine engine = null;

    public SplashView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    public final void addPointerMovement(
        VelocityTracker tracker,
        MotionEvent event,
        int index
    ) {
        // Copies one pointer's coordinates into a new single-pointer event so each tracker sees
        // only its own finger; the copy is recycled once recorded.
        MotionEvent pointer = MotionEvent.obtain(
            event.getDownTime(),
            event.getEventTime(),
            event.getActionMasked(),
            event.getX(index),
            event.getY(index),
            event.getMetaState()
        );
        tracker.addMovement(pointer);
        pointer.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Requesting the next redraw first makes each draw schedule another.
        invalidate();

        SplashEngine engine = this.engine;
        if (engine == null) return;

        CopyOnWriteArrayList<Droplet> droplets = engine.droplets;
        // both passes draw the same copy of the droplets
        // taken as one array in one step, as the physics thread may remove droplets meanwhile
        List<Droplet> copy = Arrays.asList(droplets.toArray(new Droplet[0]));
        // Trails are drawn in a first pass so every circle lands on top of them.
        for (Droplet droplet : copy) {
            // Held droplets have a large negative age, so alpha clamps to 0 and becomes 0.7, an
            // opacity of 77. After release it reaches 1 within one second, fading the trail out,
            // and the trail is then no longer drawn.
            if (!droplet.released || droplet.age() <= 1f) {
                float alpha = droplet.age() / 1f * 0.3f;
                alpha = alpha < 0f ? 0f : alpha;
                alpha += 0.7f;
                droplet.trailPaint.setColor(
                    droplet.withAlpha(droplet.trailColor, alpha)
                );
                canvas.drawPath(droplet.trail, droplet.trailPaint);
            }
        }
        for (Droplet droplet : copy) {
            PointF position;
            // The physics thread writes snapshot under the same lock, so x and y come from the
            // same step.
            synchronized (droplet.snapshot) {
                position = new PointF(
                    droplet.snapshot.x,
                    droplet.snapshot.y
                );
            }
            if (droplet.released) {
                // The fill stays opaque for three seconds after release, then fades over two: at
                // age 4 alpha is 0.5, an opacity of 128; the physics step removes droplets after
                // five.
                float alpha = droplet.age() - 3f;
                if (alpha <= 0) {
                    // not fading yet
                } else {
                    alpha /= 2f;
                    droplet.fillPaint.setColor(
                        droplet.withAlpha(droplet.color, alpha)
                    );
                }
            }
            canvas.drawCircle(
                position.x,
                position.y,
                droplet.radius,
                droplet.fillPaint
            );
        }
    }

    @Override
    public void onLayout(
        boolean changed,
        int left,
        int top,
        int right,
        int bottom
    ) {
        SplashEngine engine = this.engine;
        if (engine == null) {
            // ------ just create ------
        } else {
            // An engine of the same size is kept; a resize releases the old one and builds a new
            // one.
            if (engine.width == getWidth() && engine.height == getHeight()) {
                // -------- exit, engine is valid --------
                return;
            }
            // ----- engine release -----
            engine.release();
        }
        // ------- recreate --------
        this.engine = new SplashEngine(getContext(), getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SplashEngine engine = this.engine;
        if (engine == null) return true;

        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        PointF point = new PointF(event.getX(index), event.getY(index));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                VelocityTracker velocityTracker = VelocityTracker.obtain();
                addPointerMovement(velocityTracker, event, index);
                velocityTrackers.put(id, velocityTracker);

                // A new down for an id that still has a droplet removes the old droplet before
                // adding its replacement.
                Droplet droplet = engine.pointerDroplets.get(id);
                if (droplet != null) {
                    engine.droplets.remove(droplet);
                }
                // The radius scales with engine density; mask 12 overrides the zero colors with
                // blue and rgb(0, 200, 255).
                droplet = new Droplet(
                    point,
                    0.045f * engine.density,
                    0,
                    0,
                    12
                );
                engine.addDroplet(droplet);
                droplet.extendTrail();

                engine.pointerDroplets.put(id, droplet);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move event batches every pointer, so each one is moved and tracked, not just
                // the action index.
                int pointerCount = event.getPointerCount();
                for (index = 0; index < pointerCount; index++) {
                    PointF point2 = new PointF(
                        event.getX(index),
                        event.getY(index)
                    );
                    id = event.getPointerId(index);
                    engine.movePointer(id, point2);

                    VelocityTracker tracker = velocityTrackers.get(id);
                    if (tracker != null) {
                        addPointerMovement(tracker, event, index);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancel ends every pointer, so each one after the first is lifted as well.
                    for (int i = event.getPointerCount() - 1; i > 0; i--) {
                        MotionEvent up = MotionEvent.obtain(event);
                        up.setAction(
                            MotionEvent.ACTION_POINTER_UP | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                        );
                        // Each synthesized event runs back through this method as a pointer-up for
                        // index i; the outer call then handles index 0.
                        onTouchEvent(up);
                        up.recycle();
                    }
                }
                engine.movePointer(id, point);

                VelocityTracker tracker = velocityTrackers.get(id);
                if (tracker == null) return true;
                // Velocity in pixels per second, then scaled to 0.65 of the finger's speed.
                tracker.computeCurrentVelocity(1000);
                PointF velocity = new PointF(
                    tracker.getXVelocity(),
                    tracker.getYVelocity()
                );
                velocity = Operations.times(velocity, 0.65f);

                Droplet droplet = engine.pointerDroplets.get(id);
                if (droplet != null) {
                    // Velocity is set before the volatile released flag, so the physics thread
                    // that sees released also sees the velocity.
                    droplet.velocity.set(velocity);
                    droplet.released = true;
                    droplet.releaseTime = SystemClock.uptimeMillis();
                }
                engine.pointerDroplets.remove(id);

                tracker = velocityTrackers.remove(id);
                if (tracker == null) return true;
                tracker.recycle();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            SplashEngine engine = this.engine;
            if (engine == null) return;
            engine.release();
            // Reset so the first tick's deltaTime counts from now, not from before focus was lost.
            engine.lastFrameTime = SystemClock.uptimeMillis();

            // Tick period in milliseconds; a frame rate of 60 gives 16.
            long delay = (long) (1000 / engine.frameRate);
            delay = delay < 1 ? 1 : delay; // avoid delay < 1 report IAE
            Timer timer = new Timer();
            // Fixed-rate schedule starting at once; each run measures its real elapsed time, so a
            // late run still moves droplets the right amount.
            timer.scheduleAtFixedRate(
                new PhysicsTask(engine),
                0,
                delay
            );
            engine.frameTimer = timer;

            VibrationController vibration = engine.vibration;
            VibrationLoop loop = new VibrationLoop(vibration);
            // The vibration loop gets its own thread because it blocks while waiting for queued
            // durations; the thread is stored on the controller.
            Thread thread = new TaskThread(loop);
            thread.start();
            vibration.thread = thread;
        } else {
            SplashEngine engine = this.engine;
            if (engine == null) return;
            engine.release();
        }
    }
}
