/*
 * Runs one long-lived shell process and feeds it commands strictly in order. add() queues each
 * command and writes it followed by an echo of the end marker. A daemon reader thread takes the
 * head of the queue, appends each output line to it, and on the marker line removes it and
 * finishes it. The queue is the only state that callers and the reader share, and both touch it
 * under the session's monitor. When output ends or fails, or close() runs, every command still
 * queued is finished so that no waiter blocks, whether or not the command ran.
 */
package flar2.hbmwidget.root.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * An open shell process (su or sh). Each command is written followed by an end marker; a reader
 * thread hands the command the lines that come back until the marker, then finishes it.
 */
public class ShellSession {

    /**
     * Matched with endsWith, so text printed before the marker on the same line still counts as
     * output of the head command.
     */
    private static final String END_MARKER = "__flar2_hbmwidget_end__";

    private final Process process;
    private final Writer writer;
    /**
     * Commands written but not yet ended, in write order; the reader gives output to the head, so
     * add() queues and writes under one lock to keep queue order equal to write order.
     */
    private final Queue<ShellCommand> pending = new ArrayDeque<>();
    /**
     * Makes isAlive() false at once, before the process has exited, so RootAccess.getShell starts
     * a new session.
     */
    private volatile boolean closed = false;

    public ShellSession(String shell) throws IOException {
        // Error output is merged into standard output, so error lines also reach the reader and
        // end up in the command's text.
        process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readOutput();
            }
        }, "ShellSession-" + shell);
        // Daemon, so a reader blocked in readLine does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isAlive() {
        return !closed && process.isAlive();
    }

    public synchronized void add(ShellCommand command) throws IOException {
        pending.add(command);
        try {
            // The echo runs only after the command returns, so its marker ends that command's
            // output; "id" is sent as "id\necho __flar2_hbmwidget_end__\n".
            writer.write(command.getCommand() + "\necho " + END_MARKER + "\n");
            writer.flush();
        } catch (IOException e) {
            // After a failed write no marker will come, so the command leaves the queue and is
            // finished before rethrowing, and later output cannot be given to it.
            pending.remove(command);
            command.finish();
            throw e;
        }
    }

    private void readOutput() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ShellCommand current;
                synchronized (this) {
                    current = pending.peek();
                }
                // Lines that arrive with no command queued are dropped.
                if (current == null) continue;
                // Output without a line end of its own arrives on the marker's line.
                boolean end = line.endsWith(END_MARKER);
                // "abc__flar2_hbmwidget_end__" becomes "abc" and is added as the last line; a line
                // holding only the marker adds an empty string.
                if (end) line = line.substring(0, line.length() - END_MARKER.length());
                current.addLine(line);
                if (end) {
                    synchronized (this) {
                        // Removed only after its last line is added, so add() keeps queueing
                        // behind it while the reader works.
                        pending.poll();
                    }
                    current.finish();
                }
            }
        } catch (IOException ignored) {
        }
        // Reached at end of stream or after a read error; waiters on any command still queued are
        // woken.
        finishPending();
    }

    private synchronized void finishPending() {
        ShellCommand command;
        while ((command = pending.poll()) != null) {
            command.finish();
        }
    }

    public void close() throws IOException {
        // Set before shutting down, so isAlive() is already false while the rest of close() runs.
        closed = true;
        try {
            synchronized (this) {
                writer.write("exit\n");
                writer.close();
            }
        } finally {
            // In finally, so the process is destroyed and waiters are woken even when writing exit
            // fails.
            process.destroy();
            finishPending();
        }
    }
}
