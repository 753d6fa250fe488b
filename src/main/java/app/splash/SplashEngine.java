package app.splash;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The droplets of one view size, with the timer and vibration thread that run them.
 */
public final class SplashEngine {
    public final int width;
    public final int height;
    /** Pixels per inch: the unit that radius, gravity and the bounce threshold are given in. */
    public final float density;
    public final float frameRate;

    public final CopyOnWriteArrayList<Droplet> droplets = new CopyOnWriteArrayList<>();
    public final Map<Integer, Droplet> pointerDroplets = new HashMap<>();
    /** The view's edges; 0.5 is the restitution applied to the velocity into a wall. */
    public final Boundary boundary;
    public final VibrationController vibration;

    public volatile long lastFrameTime;
    public Timer frameTimer;

    public SplashEngine(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        density = context.getResources().getDisplayMetrics().densityDpi;
        frameRate = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay()
            .getRefreshRate();
        boundary = new Boundary(new RectF(0, 0, width, height), 0.5f);
        vibration = new VibrationController(context);
    }

    public void release() {
        if (frameTimer != null) frameTimer.cancel();
        if (vibration.thread != null) vibration.thread.interrupt();
    }

    public void movePointer(int id, PointF point) {
        Droplet droplet = pointerDroplets.get(id);
        if (droplet == null) return;
        droplet.position.set(point);
        droplet.extendTrail();
    }

    public void addDroplet(Droplet droplet) {
        droplets.add(droplet);
    }
}
