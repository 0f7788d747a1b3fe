/*
 * Checks that the first launch copies the bundled "india" asset byte for byte into the read-only
 * database and records its name and version 1 in the default preferences, and that a later launch
 * leaves that file untouched.
 */
package com.ellalin.indiasmarttrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellalin.indiasmarttrain.common.Constants;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartCopiesTheDatabaseAndALaterStartKeepsIt() throws Exception {
        MainActivity main = startApp();
        assertNotNull(main);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("india", pref.getString(Constants.PREF_DB_NAME, null));
        assertEquals(1, pref.getInt(Constants.PREF_DB_VER, 0));
        File db = main.getDatabasePath(Constants.READ_ONLY_DB_NAME);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/india").toPath()), Files.readAllBytes(db.toPath()));

        // A second start must not copy over the file again.
        try (FileOutputStream out = new FileOutputStream(db, true)) {
            // The three appended bytes mark the file; a second copy would shrink it back to the
            // asset's length.
            out.write(new byte[]{1, 2, 3});
        }
        long size = db.length();
        assertNotNull(startApp());
        assertEquals(size, db.length());
    }
}
