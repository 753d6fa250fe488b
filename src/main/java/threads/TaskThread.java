package threads;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A thread that runs its task once started.
 */
public final class TaskThread extends Thread {
    public TaskThread(Function0<Unit> task) {
        super(task::invoke);
    }
}
