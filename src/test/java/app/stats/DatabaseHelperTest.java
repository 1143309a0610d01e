/*
 * Checks under Robolectric that the application context resolves the app's string resources and
 * that DatabaseHelper's database has a usable log table: one row inserted into it is counted back.
 * tearDown clears process-wide state such as the DatabaseHelper singleton.
 */
package app.stats;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import org.robolectric.RuntimeEnvironment;

import com.signage.player.R;

import logging.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void createsTheLocalTablesInTheAppContext() {
        Context context = RuntimeEnvironment.getApplication();
        // Confirms that the app's own resources are visible in this context.
        assertEquals("Signage Player", context.getString(R.string.app_name));

        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        ContentValues row = new ContentValues();
        row.put("message", "hello");
        helper.getDatabase().insert("log", null, row);
        assertEquals(1, DatabaseUtils.queryNumEntries(helper.getDatabase(), "log"));
    }
}
