package app.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands in a shell ("sh", or "su" for root) and tells whether root is available.
 */
public final class RootShell {
    public static final RootCheck rootCheck = new RootCheck();

    private RootShell() {
    }

    /** Runs the commands in one shell; returns its output lines, or null when it cannot run. */
    public static List<String> run(String shell, String[] commands) {
        try {
            Process process = Runtime.getRuntime().exec(shell);
            // Closing the writer ends the shell's input. Together with the trailing exit, this
            // lets the read loop below reach end of stream.
            try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
                for (String command : commands) {
                    in.write(command + "\n");
                }
                in.write("exit\n");
            }
            List<String> output = new ArrayList<>();
            // Standard output is read to its end before waitFor.
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    output.add(line);
                }
            }
            process.waitFor();
            // Only the output is returned. The exit status plays no part.
            return output;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static final class RootCheck {
        /** True when "su" runs commands as uid 0. */
        public boolean isRootAvailable() {
            List<String> output = run("su", new String[]{"id"});
            // Null means su could not start, and empty means it printed nothing. Only the first
            // line is checked.
            return output != null && !output.isEmpty() && output.get(0).contains("uid=0");
        }
    }
}
