package flar2.hbmwidget.root.shell;

/**
 * A piece of work for a ShellSession. Whoever waits for it waits on the task's own monitor, and
 * finishing wakes them.
 */
public abstract class ShellTask {

    private volatile boolean finished = false;

    public boolean isFinished() {
        return finished;
    }

    void finish() {
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }
}
