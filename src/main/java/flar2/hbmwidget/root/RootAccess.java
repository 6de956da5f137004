package flar2.hbmwidget.root;

import flar2.hbmwidget.root.shell.ShellCommand;
import flar2.hbmwidget.root.shell.ShellSession;

import java.io.IOException;

/**
 * Keeps the process-wide shell session, started on first use and again after it was closed.
 */
public class RootAccess {

    private static ShellSession rootShell;
    private static ShellSession userShell;

    /**
     * Starts su when root is asked for, sh otherwise, each found on PATH.
     */
    public static synchronized ShellSession getShell(boolean root) throws IOException {
        ShellSession shell = root ? rootShell : userShell;
        if (shell == null || !shell.isAlive()) {
            shell = new ShellSession(root ? "su" : "sh");
            if (root) rootShell = shell;
            else userShell = shell;
        }
        return shell;
    }

    /**
     * True when a root shell answers id with uid=0.
     */
    public static boolean isAccessGranted() {
        ShellCommand id = new ShellCommand(0, "id");
        try {
            getShell(true).add(id);
            synchronized (id) {
                long end = System.currentTimeMillis() + 10000;
                while (!id.isFinished() && System.currentTimeMillis() < end) {
                    id.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            }
        } catch (IOException | InterruptedException e) {
            return false;
        }
        return id.toString().contains("uid=0");
    }
}
