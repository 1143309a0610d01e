package logging;

import java.lang.reflect.Field;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.stats.DatabaseHelper;
import uk.org.galrivio.player.Xibo;
import util.CreativeValidator;

/**
 * Tests run many app starts in one JVM, where the process would start once: each test clears,
 * when it ends, the process-wide state that an app start sets up.
 */
public final class TestState {
    private TestState() {
    }

    public static void reset() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field appenders = Logger.class.getDeclaredField("appenders");
            appenders.setAccessible(true);
            ((List<?>) appenders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DatabaseHelper.instance = null;
        CreativeValidator.instance = null;
        Xibo.enabled = true;
    }
}
