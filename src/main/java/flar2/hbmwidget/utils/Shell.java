/*
 * Runs commands in a root shell and blocks until each one finishes or a wait limit passes.
 * getInstance opens the session from RootAccess on first use. execute queues a ShellCommand, polls
 * it through waitForResult and returns the command's text form. close shuts the session, so the
 * next call opens a new one.
 */
package flar2.hbmwidget.utils;

import flar2.hbmwidget.root.RootAccess;
import flar2.hbmwidget.root.shell.ShellCommand;
import flar2.hbmwidget.root.shell.ShellSession;
import flar2.hbmwidget.root.shell.ShellTask;

import java.io.IOException;

public class Shell {

    private static Shell instance = null;
    private static ShellSession session = null;

    private Shell() {
        // force single instance
    }

    /**
     * If opening the session throws, session stays null, but the instance is still created and
     * returned.
     */
    public static Shell getInstance() {
        if (instance == null) {
            Shell.instance = new Shell();

            try {
                Shell.session = RootAccess.getShell(true);
            } catch (Exception e) {
                Shell.session = null;
            }
        }

        return instance;
    }

    /**
     * Synchronized so that only one command is queued and waited on at a time. Exceptions are
     * swallowed, so the caller gets cmd.toString() whether or not the command ran.
     */
    public static synchronized String execute(String command) {
        if (Shell.session == null) {
            Shell.getInstance();
        }

        ShellCommand cmd = new ShellCommand(0, command);
        try {
            // The command goes to the shell that RootAccess.getShell(true) returns at this moment,
            // not to the stored session field.
            RootAccess.getShell(true).add(cmd);
            Shell.waitForResult(cmd);
        } catch (Exception e) {
        }

        return cmd.toString();
    }

    private static void waitForResult(ShellTask task) {
        final int start_wait = 50;
        final int max_wait = 6500;

        // Poll with doubling wait until the task finishes or the wait gets too long
        int cur_wait = start_wait;
        // Waits of 50, 100, 200 up to 6400 ms make eight waits, at most 12,750 ms in all, with
        // isFinished checked before each; a notify on the task ends a wait early. An interrupted
        // wait does not double cur_wait, so that step is repeated.
        while (!task.isFinished() && cur_wait <= max_wait) {
            synchronized (task) {
                try {
                    if (!task.isFinished()) {
                        task.wait(cur_wait);
                        cur_wait *= 2;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears both fields, so the next getInstance opens a new session.
     */
    public static void close() {
        if (Shell.session != null) {
            try {
                Shell.session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Shell.session = null;
        }

        Shell.session = null;
        Shell.instance = null;
    }
}
