/*
 * Runs a configured shell command and shows nothing. markReady picks the command either from a
 * commandCode resolved through AppSettings or from the globalCommand, androidCommand or
 * linuxCommand option, URL-decoded, and plain commands also need the system uid and root. Any
 * failure is logged and leaves the widget not ready, so isAvailable returns false. start queues
 * the command through ErrorReporter.executeDbTask and then runs the base start.
 */
package app.media;

import android.view.View;

import logging.Logger;
import app.shell.RootShell;
import app.stats.LogEntry;
import app.wifi.RunnableCommand;
import com.google.common.base.Strings;
import com.signage.player.R;
import xmds.AppSettings;
import xmds.ErrorReporter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

public final class ShellCommandWidget extends MediaWidget {
    public RunnableCommand command;

    @Override
    public void markReady() {
        ready = true;

        // Stays not ready unless every step below reaches setReady(true).
        setReady(false);

        try {
            // When a code is present we use the command with the matching
            // code (commandCode)
            String commandCode = mediaOptions.getOption("commandCode");
            String commandString = null;

            if (!Strings.isNullOrEmpty(commandCode)) {
                commandString = AppSettings.resolveCommand(commandCode);

                this.command = new RunnableCommand(player.getApplicationContext(), commandString);
            } else {
                String androidCommand =
                        mediaOptions.getOptionOrDefault("androidCommand", mediaOptions.getOption("linuxCommand"));
                commandString = mediaOptions.getOptionOrDefault("globalCommand", androidCommand);

                if (Strings.isNullOrEmpty(commandString)) {
                    throw new RuntimeException("Command string empty");
                }

                // Percent escapes are decoded, so "%20" becomes a space.
                this.command = new RunnableCommand(player.getApplicationContext(),
                        URLDecoder.decode(commandString, "UTF-8"));

                // Only plain commands are checked for root; commands resolved from a code skip
                // this check.
                if (this.command.isPlainCommand()) {
                    boolean isSystem = player.getResources().getBoolean(R.bool.is_system_uid);
                    // Requires the system uid and root
                    if (!isSystem || !RootShell.rootCheck.isRootAvailable()) {
                        throw new RuntimeException("Root is not available");
                    }
                }
            }

            setReady(true);
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.sendLog(
                    new LogEntry(player.getApplicationContext(), 2, "XFA:ShellCommand", "Unable to decode command"),
                    true);
        } catch (NoSuchElementException e) {
            ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 2, "XFA:ShellCommand",
                    "Command not found with code: " + e.getMessage()), true);
        } catch (RuntimeException e) {
            ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 2, "XFA:ShellCommand",
                    "Root Access not available for Shell Command"), true);
        }
    }


    @Override
    public boolean isAvailable() {
        return isReady();
    }

    @Override
    public void start(int trigger) {
        // Queued before the base start; when markReady failed, command may be null and
        // executeCommand skips it.
        executeCommand();
        super.start(0);
    }

    @Override
    public View getView() {
        // No view, and hasContent is false, since the command has nothing to show.
        return null;
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    public void executeCommand() {
        Logger.tag("XFA:ShellCommand").debug("executeCommand: %s", getLogDescription());
        if (command != null) {
            ErrorReporter.executeDbTask(command);
        }
    }
}
