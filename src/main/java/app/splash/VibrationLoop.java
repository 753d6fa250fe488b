package app.splash;

import android.os.Build;
import android.os.VibrationEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Drains the vibration queue on its own thread so physics steps never block on the vibrator. Each
 * queued value is a pulse length in milliseconds.
 */
public final class VibrationLoop extends Lambda<Unit> implements Function0<Unit> {
    public final VibrationController owner;
    public VibrationLoop(VibrationController o) { super(0); owner = o; }
    @Override public Unit invoke() {
        VibrationController self = owner;
        while (!Thread.currentThread().isInterrupted()) {
            Long delay;
            try {
                // take() blocks until a pulse is queued; an interrupt while waiting ends the loop.
                delay = self.queue.take();
            } catch (InterruptedException e) {
                return Unit.INSTANCE;
            }
            // Vibrates only while stream 3 has a nonzero volume.
            if (self.audio.getStreamVolume(3) > 0) {
                long time = delay;
                // createOneShot needs API 26; older devices use the millisecond overload.
                if (Build.VERSION.SDK_INT >= 26) {
                    self.vibrator.vibrate(VibrationEffect.createOneShot(time, -1));
                } else {
                    self.vibrator.vibrate(time);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
