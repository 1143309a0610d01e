package uk.org.galrivio.command;

/**
 * Command
 */
public class Command {
    /**
     * Code
     */
    public String code;

    /**
     * Command string
     */
	public String commandString;

    /**
     * Validation string
     */
    public String validationString;

    /**
     * Command
     */
    public Command() {

    }

    /**
     * @param commandString string
     */
    public Command(String commandString) {
	    // Ad hoc commands carry only a command string; the validation string stays null.
	    this.code = "ADHOC";
	    this.commandString = commandString;
    }
}
