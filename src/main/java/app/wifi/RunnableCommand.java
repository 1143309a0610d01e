/*
 * Chooses how to run a command string. Anything not starting with the wifiConfigure prefix and a
 * bar goes as one line to a root shell, and its output is only logged. The special form goes to a
 * new WifiConfigureCommand given this context. Results are only logged, and nothing is returned to
 * the caller.
 */
package app.wifi;

import android.content.Context;

import java.util.List;

import app.shell.RootShell;
import logging.Logger;
import uk.org.galrivio.command.Command;

/**
 * Runs one display command: a plain shell command through the root shell, or a special command
 * "wifiConfigure|ssid|certType|identity|password[|anonymousId|saveRootCa|rootCaName]".
 */
public final class RunnableCommand implements Runnable {
    public static final String WIFI_CONFIGURE = "wifiConfigure";
    private static final String TAG = "XFA:RunnableCommand";

    public final Context context;
    public final String commandString;

    public RunnableCommand(Context context, String commandString) {
        this.context = context;
        this.commandString = commandString;
    }

    public boolean isPlainCommand() {
        // The bar is part of the prefix, so a bare "wifiConfigure" or "wifiConfigureX" runs as a
        // plain shell command.
        return !commandString.startsWith(WIFI_CONFIGURE + "|");
    }

    @Override
    public void run() {
        if (isPlainCommand()) {
            List<String> output = RootShell.run("su", new String[]{commandString});
            if (output == null) {
                Logger.tag(TAG).error("Unable to run command: %s", commandString);
            } else {
                Logger.tag(TAG).info("Command %s returned: %s", commandString, output);
            }
            return;
        }
        CommandBase command = new WifiConfigureCommand();
        command.context = context;
        CommandResult result = command.execute(new Command(commandString));
        Logger.tag(TAG).info("Command %s: connected %s, error %s", WIFI_CONFIGURE, result.connected, result.errorCode);
    }
}
