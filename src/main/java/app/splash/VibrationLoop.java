/*
 * Waits on the controller's queue of vibration lengths in milliseconds and plays each one until
 * its thread is interrupted.
 */
package app.splash;

import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Written as a no-argument Kotlin function so a thread wrapper taking such a function can run it.
 */
public final class VibrationLoop extends Lambda<Unit> implements Function0<Unit> {
    public final VibrationController owner;
    public VibrationLoop(VibrationController owner) { super(0); this.owner = owner; }
    @Override public Unit invoke() {
        while (!Thread.currentThread().isInterrupted()) {
            long duration;
            try {
                // take blocks until a duration arrives; an interrupt while waiting ends the loop.
                duration = owner.queue.take();
            } catch (InterruptedException e) {
                return Unit.INSTANCE;
            }
            // Vibrates only while the music stream has a nonzero volume.
            if (owner.audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                // API 26 and up use a one-shot VibrationEffect at default amplitude; older
                // versions use the plain millisecond call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    owner.vibrator.vibrate(
                        VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
                    );
                } else {
                    owner.vibrator.vibrate(duration);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
