package flar2.hbmwidget.root.shell;

/**
 * One command line for the shell. Its output, error text included, is gathered line by line with
 * nothing between the lines, so toString() holds no line end.
 */
public class ShellCommand extends ShellTask {

    private final int id;
    private final String command;
    private final StringBuilder output = new StringBuilder();

    public ShellCommand(int id, String command) {
        this.id = id;
        this.command = command;
    }

    String getCommand() {
        return command;
    }

    synchronized void addLine(String line) {
        output.append(line);
    }

    @Override
    public synchronized String toString() {
        return output.toString();
    }
}
