package support;

/**
 * Base of the app's background workers. The int that a worker passes (VibrationLoop passes 0) is
 * read by nothing.
 */
public abstract class Worker {
    protected Worker(int flags) {
    }
}
