/*
 * Fans tagged log messages out to a static list of appenders. tag or withTag returns a Tagged
 * logger, and each level method formats the message once, then hands the level, tag and text to
 * every appender in the order the appenders were added. With no appenders installed, messages go
 * nowhere. The level numbers equal Android's Log priorities, and the appender passes them straight
 * to Log.println.
 */
package logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's tagged logger. Messages take %s-style arguments and go to every installed appender.
 */
public final class Logger {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Copy-on-write lets an appender be added while another thread is looping in write, and that
     * loop keeps working on its earlier snapshot.
     */
    private static final List<LoggerAppender> appenders = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addAppender(LoggerAppender appender) {
        appenders.add(appender);
    }

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged withTag(String tag) {
        return tag(tag);
    }

    /**
     * A logger bound to one tag.
     */
    public static final class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void verbose(String format, Object... args) {
            write(VERBOSE, format, args);
        }

        public void debug(String format, Object... args) {
            write(DEBUG, format, args);
        }

        public void log(String format, Object... args) {
            write(DEBUG, format, args);
        }

        public void info(String format, Object... args) {
            write(INFO, format, args);
        }

        public void warn(String format, Object... args) {
            write(WARN, format, args);
        }

        public void error(String format, Object... args) {
            write(ERROR, format, args);
        }

        private void write(int level, String format, Object... args) {
            // With no arguments the format is used as it stands, so a literal % in such a message
            // is not parsed; with arguments, String.format throws on a mismatched format.
            String message = (args == null || args.length == 0) ? format : String.format(format, args);
            for (LoggerAppender appender : appenders) {
                appender.append(level, tag, message);
            }
        }
    }
}
