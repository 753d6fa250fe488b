/*
 * Holds what the vibration thread works from: a queue of pulse lengths, the audio and vibrator
 * services from the given context, and a thread field set elsewhere that SplashEngine.release
 * interrupts.
 */
package app.splash;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pulse lengths in milliseconds queued by PhysicsTask and played by VibrationLoop on thread.
 */
public final class VibrationController {
    /**
     * Unbounded, so adding a pulse never blocks the producer.
     */
    public final BlockingQueue<Long> queue = new LinkedBlockingQueue<>();
    public final AudioManager audio;
    public final Vibrator vibrator;
    public Thread thread;

    public VibrationController(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
