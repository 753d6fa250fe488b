package threads;

import functions.Task;

/**
 * A thread that runs its task's call() once started.
 */
public final class TaskThread extends Thread {
    public TaskThread(Task task) {
        super(task::call);
    }
}
