/*
 * Drives the launcher Activity under Robolectric with native graphics and a controlled
 * SystemClock, checking the SplashView and its SplashEngine from outside. Each test starts from a
 * focused Activity built by launch, and most then take focus away so physics advances only by
 * hand: step moves the shadow clock and runs one PhysicsTask, so elapsed time is exact. touch
 * builds MotionEvents and dispatches them to the view, and fling turns a short drag into a
 * released droplet. Background work is observed by polling with await or by joining the vibration
 * thread.
 */
package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the app as Android starts it: the manifest's launcher Activity with window focus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {
    /**
     * Kept for the whole test so window focus can be toggled, which starts and stops the engine's
     * timer and vibration thread.
     */
    private ActivityController<? extends Activity> controller;
    private SplashView view;
    /**
     * Start time of the current gesture, set on ACTION_DOWN and reused by every later event until
     * the next one.
     */
    private long downTime;

    @Before
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The Activity class comes from the manifest's launch intent, so the test follows
        // whichever Activity the manifest marks as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the Activity through to resumed and visible, giving the view a real
        // size; focus is then granted because the engine only runs while focused.
        controller = Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true);
        view = (SplashView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void loseFocus() {
        // Losing focus stops the timer and vibration thread so they do not run on into the next
        // test.
        controller.windowFocusChanged(false);
    }

    @Test
    public void launchRunsPhysicsAndVibrationWhileFocused() throws Exception {
        SplashEngine engine = view.engine;
        assertEquals(view.getWidth(), engine.width);
        assertEquals(view.getHeight(), engine.height);
        assertTrue(engine.width > 0 && engine.height > 0);
        assertTrue(engine.vibration.thread.isAlive());
        // The shadow clock never moves by itself; after it jumps 100 ms, a tick on the real timer
        // thread stamps lastFrameTime with the new uptime.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        await("the physics timer ticks", () -> engine.lastFrameTime == SystemClock.uptimeMillis());

        controller.windowFocusChanged(false);
        engine.vibration.thread.join(2000);
        assertFalse(engine.vibration.thread.isAlive());
        // A frozen lastFrameTime, though the clock moves and 200 ms of real time pass, shows the
        // timer stopped with focus.
        long last = engine.lastFrameTime;
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Thread.sleep(200);
        assertEquals(last, engine.lastFrameTime);
    }

    @Test
    public void eachFingerDropsADropletThatFollowsItAndIsDrawn() {
        SplashEngine engine = view.engine;
        // Both fingers start at their first points and move together 10 ms later, so pointer 1's
        // path runs from (150,160) to (170,180).
        touch(MotionEvent.ACTION_DOWN, 0, 50, 60);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 60, 150, 160);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        touch(MotionEvent.ACTION_MOVE, 0, 70, 80, 170, 180);

        assertEquals(2, engine.droplets.size());
        Droplet first = engine.pointerDroplets.get(0);
        Droplet second = engine.pointerDroplets.get(1);
        assertEquals(new PointF(70, 80), first.position);
        assertEquals(new PointF(170, 180), second.lastPoint);
        assertEquals(Color.BLUE, second.color);
        assertEquals(Color.rgb(0, 200, 255), second.trailColor);
        // Radius is 0.045 inch in pixels: at 160 dpi that is 7.2 px.
        assertEquals(0.045f * engine.density, second.radius, 1e-4f);

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // (170,180) is the second droplet's centre, so it carries the fill color.
        assertEquals(Color.BLUE, bitmap.getPixel(170, 180));
        // (155,165) lies on the trail between the two touch points; red below 255 with blue at 255
        // shows trail color mixed in there.
        int trail = bitmap.getPixel(155, 165);
        assertTrue(Color.red(trail) < 255 && Color.blue(trail) == 255);

        // Pointer 0 comes down again without having gone up: its droplet is replaced.
        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        assertEquals(2, engine.droplets.size());
        assertFalse(engine.droplets.contains(first));

        // Lifting pointer 1 releases only its droplet; pointer 0's replacement stays held.
        touch(MotionEvent.ACTION_POINTER_UP, 1, 10, 10, 170, 180);
        assertTrue(second.released);
        assertFalse(engine.pointerDroplets.get(0).released);
    }

    @Test
    public void liftedDropletIsFlungFallsFadesAndGoes() throws Exception {
        SplashEngine engine = view.engine;
        Droplet droplet = fling(100, 100, 10, 0);
        assertTrue(droplet.released);
        // A 10 px move in 10 ms gives vx near 650 px/s, not the raw 1000, with vy near 0.
        assertEquals(650, droplet.velocity.x, 30);
        assertEquals(0, droplet.velocity.y, 1);

        PointF start = new PointF(droplet.position.x, droplet.position.y);
        float vx = droplet.velocity.x;
        step(100);
        // Gravity is 3 inches per second squared in pixels: at density 160, 0.1 s gives vy = 3 *
        // 160 * 0.1 = 48 px/s.
        assertEquals(engine.density * 3f * 0.1f, droplet.velocity.y, 1e-3f);
        // x moves by the unchanged vx times the 0.1 s step.
        assertEquals(start.x + vx * 0.1f, droplet.position.x, 1e-3f);
        assertTrue(droplet.position.y > start.y);

        draw();
        // A frame after 0.1 s: the trail is fading from its held alpha of 77, the fill is not.
        int trail = Color.alpha(droplet.trailPaint.getColor());
        // Alphas are read after draw(), since drawing is what brings the paints up to the current
        // clock.
        assertTrue(trail > 0 && trail < 77);
        assertEquals(255, Color.alpha(droplet.fillPaint.getColor()));
        // 3.9 s more puts the droplet 4 s past release, where the fill is near half opacity.
        step(3900);
        draw();
        int fill = Color.alpha(droplet.fillPaint.getColor());
        assertTrue(fill > 100 && fill <= 128);
        // Only the clock moves here, with no physics step; the draw alone takes the fill to
        // transparent at 5.4 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1400));
        draw();
        assertEquals(0, Color.alpha(droplet.fillPaint.getColor()));
        // Removal happens in the physics step, not in draw: a zero-length step drops the faded
        // droplet.
        step(0);
        assertFalse(engine.droplets.contains(droplet));

        // Frames are drawn while the physics thread removes the last droplet again and again.
        Thread physics = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                engine.droplets.add(droplet);
                new PhysicsTask(engine).run();
            }
        });
        physics.start();
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        try {
            for (int i = 0; i < 200000; i++) view.onDraw(canvas);
        } finally {
            physics.interrupt();
            physics.join();
        }
    }

    @Test
    public void bounceVibratesWhileMusicIsAudible() throws Exception {
        SplashEngine engine = view.engine;
        AudioManager audio = engine.vibration.audio;
        // Starting 50 px above the floor and moving down, the droplet reaches the bottom edge
        // within a few steps.
        Droplet droplet = fling(100, view.getHeight() - 50, 0, 20);
        stepUntilPulse(engine);
        // The first bounce turns vy upward and queues one 30 ms pulse.
        assertEquals(1, droplet.bounces);
        assertTrue(droplet.velocity.y < 0);

        // With music muted the pulse is still taken off the queue, but the vibrator is not
        // started.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drainPulses(engine);
        assertFalse(shadowOf(engine.vibration.vibrator).isVibrating());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        stepUntilPulse(engine);
        drainPulses(engine);
        assertTrue(shadowOf(engine.vibration.vibrator).isVibrating());
        // The queued value is the vibration length in milliseconds.
        assertEquals(30, shadowOf(engine.vibration.vibrator).getMilliseconds());
    }

    @Test
    public void focusPausesAndResumesWithoutAJumpAndANewSizeRebuilds() throws Exception {
        SplashEngine engine = view.engine;
        // A fling with no movement leaves the droplet released at rest.
        Droplet droplet = fling(100, 100, 0, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        controller.windowFocusChanged(true);
        assertTrue(engine.vibration.thread.isAlive());
        controller.windowFocusChanged(false);
        Thread.sleep(50);
        step(0);
        // vy still near 0 shows the second spent unfocused was not integrated as gravity; counted,
        // it would have added 3 * density px/s.
        assertEquals(0, droplet.velocity.y, 1e-3f);

        controller.windowFocusChanged(true);
        Thread old = engine.vibration.thread;
        // A layout at a new size gives the view a new engine of that size and stops the old
        // engine's vibration thread.
        view.layout(0, 0, 200, 300);
        assertNotSame(engine, view.engine);
        assertEquals(200, view.engine.width);
        assertEquals(300, view.engine.height);
        old.join(2000);
        assertFalse(old.isAlive());
    }

    @Test
    public void physicsKeepsHeldDropletsAndBouncesOffWallsSlowerInsideTheView() {
        SplashEngine engine = view.engine;
        touch(MotionEvent.ACTION_DOWN, 0, 40, 40);
        Droplet held = engine.pointerDroplets.get(0);
        controller.windowFocusChanged(false);
        step(100);
        // A 100 ms step leaves the held droplet where the finger put it, with no gravity added.
        assertEquals(new PointF(40, 40), held.position);
        assertEquals(0, held.velocity.y, 0);

        touch(MotionEvent.ACTION_UP, 0, 40, 40);
        // Launched rightward from 40 px inside the right edge.
        Droplet droplet = fling(view.getWidth() - 40, 100, 20, 0);
        float in = droplet.velocity.x;
        // Steps until the wall reverses vx, checking the droplet never leaves the view on the way.
        while (droplet.velocity.x > 0) {
            step(16);
            assertInside(droplet);
        }
        // Restitution 0.5 halves and reverses the speed into the wall: 650 px/s comes back as
        // -325.
        assertEquals(-0.5f * in, droplet.velocity.x, 1e-3f);
        // A further 1.6 s of 16 ms frames under gravity must still keep the droplet inside the
        // view.
        for (int i = 0; i < 100; i++) {
            step(16);
            assertInside(droplet);
        }
    }

    private void draw() {
        // Draws into a throwaway 10x10 bitmap only for what drawing does to the droplets' paints.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    private void assertInside(Droplet droplet) {
        assertTrue(droplet.position.x >= 0 && droplet.position.x <= view.getWidth());
        assertTrue(droplet.position.y >= 0 && droplet.position.y <= view.getHeight());
    }

    /** Drags a finger from x, y by dx, dy in 10 ms, then takes focus away and lifts it. */
    private Droplet fling(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        Droplet droplet = view.engine.pointerDroplets.get(0);
        // These 10 ms between down and move are the time base for the fling velocity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        touch(MotionEvent.ACTION_MOVE, 0, x + dx, y + dy);
        // Physics is stepped by hand from here on, with the timer and vibration thread stopped.
        controller.windowFocusChanged(false);
        step(0);
        touch(MotionEvent.ACTION_UP, 0, x + dx, y + dy);
        return droplet;
    }

    /** Moves the clock on by ms, then runs one physics step. */
    private void step(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // A fresh PhysicsTask runs on this thread, standing in for the stopped timer.
        new PhysicsTask(view.engine).run();
    }

    private void stepUntilPulse(SplashEngine engine) {
        // Loops while no pulse is queued, failing after 200 steps, i.e. 3.2 s of simulated time.
        for (int i = 0; engine.vibration.queue.isEmpty(); i++) {
            assertTrue("a bounce queues a pulse", i < 200);
            step(16);
        }
        // peek leaves the pulse queued for drainPulses to hand to the vibration thread.
        assertEquals(Long.valueOf(30), engine.vibration.queue.peek());
    }

    /** Lets the vibration thread take every queued pulse, then stops it. */
    private void drainPulses(SplashEngine engine) throws InterruptedException {
        // Regaining focus restarts the vibration thread, which empties the queue; losing focus and
        // joining then stop it before the vibrator is checked.
        controller.windowFocusChanged(true);
        await("the vibration thread takes pulses", engine.vibration.queue::isEmpty);
        controller.windowFocusChanged(false);
        engine.vibration.thread.join(2000);
    }

    /** Waits up to 5 s for a background thread to make the condition true. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, since the condition waits on background threads, not on
        // the shadow clock.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Sends a touch event whose pointer ids are 0, 1, ... at the given x, y pairs. */
    private void touch(int action, int index, float... xy) {
        // Each pointer takes two values, x then y.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal indexes, so pointer i keeps the same id across events.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event of a gesture shares the down time of its ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // The pointer index is shifted into the action bits (the shift binds tighter than |); it
        // only matters for POINTER_DOWN and POINTER_UP, and index 0 adds nothing.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
            action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, count, properties, coords,
            0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool once dispatched.
        event.recycle();
    }
}
