package app.wifi;

import android.content.Context;

import uk.org.galrivio.command.Command;

/**
 * A special display command, run by RunnableCommand.
 */
public abstract class CommandBase {
    public Context context;

    /**
     * context must be set before execute is called, as RunnableCommand does.
     */
    public abstract CommandResult execute(Command command);
}
