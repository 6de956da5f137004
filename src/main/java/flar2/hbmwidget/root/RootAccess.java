package flar2.hbmwidget.root;

import flar2.hbmwidget.root.shell.ShellSession;
import flar2.hbmwidget.utils.Shell;

import java.io.IOException;

/**
 * Keeps the process-wide shell session, started on first use and again after it was closed.
 */
public class RootAccess {

    private static ShellSession session;

    /**
     * Starts su when root is asked for, sh otherwise, each found on PATH.
     */
    public static synchronized ShellSession getShell(boolean root) throws IOException {
        if (session == null || !session.isAlive()) {
            session = new ShellSession(root ? "su" : "sh");
        }
        return session;
    }

    /**
     * True when a root shell answers id with uid=0.
     */
    public static boolean isAccessGranted() {
        return Shell.execute("id").contains("uid=0");
    }
}
