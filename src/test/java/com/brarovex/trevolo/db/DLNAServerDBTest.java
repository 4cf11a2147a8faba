/*
 * Checks DLNAServerDB's saved-server table through Robolectric's application context: adding
 * names, listing them in name order, looking one up and deleting it. The names helper reads the
 * NAME column of every row in the cursor that getServerCursor returns, then closes the cursor, so
 * each assertion compares the table as a plain list of strings.
 */
package com.brarovex.trevolo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DLNAServerDBTest {

    /**
     * Collects the names in the cursor's row order, so the order asserted below is the order
     * getServerCursor yields.
     */
    private static List<String> names(Context ctx) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = DLNAServerDB.getServerCursor(ctx);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex(TrevoloDB.DLNAServerDBInfo.NAME)));
        }
        cursor.close();
        return names;
    }

    @Test
    public void serversAreAddedOnceListedByNameAndDeleted() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(DLNAServerDB.addServerByName(ctx, "Zeta NAS"));
        assertTrue(DLNAServerDB.addServerByName(ctx, "Alpha PC"));
        // Adding a name that is already saved still returns true, yet the next check finds a
        // single Zeta NAS, listed after Alpha PC although Zeta NAS was added first.
        assertTrue(DLNAServerDB.addServerByName(ctx, "Zeta NAS"));
        assertEquals(Arrays.asList("Alpha PC", "Zeta NAS"), names(ctx));
        assertTrue(DLNAServerDB.isServerAdded(ctx, "Alpha PC"));

        assertTrue(DLNAServerDB.deleteServerByName(ctx, "Alpha PC"));
        // A second delete of the same name returns false because no row matches it any more.
        assertFalse(DLNAServerDB.deleteServerByName(ctx, "Alpha PC"));
        assertEquals(Arrays.asList("Zeta NAS"), names(ctx));
    }

    @Test
    public void aNameOfDigitsReadsBackAsWritten() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A name made only of digits must come back as the string "007", with its leading zeros
        // kept.
        assertTrue(DLNAServerDB.addServerByName(ctx, "007"));
        assertEquals(Arrays.asList("007"), names(ctx));
        assertTrue(DLNAServerDB.deleteServerByName(ctx, "007"));
    }
}
