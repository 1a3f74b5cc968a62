/*
 * Robolectric tests that drive the settings provider through the app's ContentResolver and the
 * SettingsClient helpers, and check how values move between provider rows and the preferences file
 * com.galverix.lockrotation.settings. The first test covers insert-or-replace, query, update,
 * delete and an unrecognised path. The other two cover syncFromProvider, which turns text rows
 * into typed preference values, and syncToProvider, which copies values written straight to the
 * file into rows.
 */
package com.galverix.lockrotationp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockRotationProviderTest {

    /**
     * The cast requires the test manifest to name LockRotationApp as the application class, or
     * constructing the test throws ClassCastException.
     */
    private final LockRotationApp app = (LockRotationApp) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Counts the provider rows whose KEY column equals key; try-with-resources closes the cursor
     * even when getCount throws.
     */
    private int rows(String key) {
        try (Cursor cursor = resolver.query(LockRotationProvider.contentUri, null, "KEY = ?", new String[]{key}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void storeUpsertsQueriesUpdatesDeletesAndRefusesUnknownUri() {
        SettingsClient.putSetting(app, "icon_scale", "80");
        SettingsClient.putSetting(app, "icon_scale", "90");
        // Writing the same key twice replaces the row rather than adding a second one, so the
        // count is 1 and the value is the later "90".
        assertEquals(1, rows("icon_scale"));
        assertEquals("90", SettingsClient.getSetting(app, "icon_scale", null));
        assertEquals("90", SettingsClient.getAllSettings(app).get("icon_scale"));

        ContentValues values = new ContentValues();
        values.put("VALUE", "70");
        assertEquals(1, resolver.update(LockRotationProvider.contentUri, values, "KEY = ?", new String[]{"icon_scale"}));
        // The update reaches the preferences file as well, read back as the int 70, so the default
        // 100 is not used.
        assertEquals(70, new SyncedPreferences(app, "com.galverix.lockrotation.settings").getInt("icon_scale", 100));
        assertEquals(1, resolver.delete(LockRotationProvider.contentUri, "KEY = ?", new String[]{"icon_scale"}));
        // Once the row is deleted, getSetting falls back to the caller's default.
        assertEquals("def", SettingsClient.getSetting(app, "icon_scale", "def"));

        // A path other than the store's own under the provider authority is refused with
        // IllegalArgumentException, both for query and for delete.
        Uri unknown = Uri.parse("content://com.galverix.lockrotationp.provider.LockRotationProvider/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void syncFromProviderKeepsEachValuesType() {
        SettingsClient.putSetting(app, "reset_after_switch_app", "true");
        SettingsClient.putSetting(app, "opacity", "40");
        SettingsClient.putSetting(app, "icon_position", "4");
        SettingsClient.putSetting(app, "icon_duration", "5");
        SettingsClient.putSetting(app, "tags", "[a, b]");
        SettingsClient.putSetting(app, "KEY_CURRENT_PACKAGE", "com.example.app");
        // Every row was written as text, and syncFromProvider converts it: "true" becomes a
        // boolean, "40" an int, "[a, b]" a string set, and other values stay strings.
        app.syncFromProvider();

        SharedPreferences file = app.getSharedPreferences("com.galverix.lockrotation.settings", 0);
        assertTrue(file.getBoolean("reset_after_switch_app", false));
        assertEquals(40, file.getInt("opacity", 0));
        assertEquals("4", file.getString("icon_position", null)); // list values stay text
        assertEquals("5", file.getString("icon_duration", null));
        assertEquals(Set.of("a", "b"), file.getStringSet("tags", null));
        assertEquals("com.example.app", file.getString("KEY_CURRENT_PACKAGE", null));

        // "[]" gives an empty set rather than removing the key, so the null default at 74 is not
        // returned.
        SettingsClient.putSetting(app, "tags", "[]"); // cleared elsewhere
        app.syncFromProvider();
        assertEquals(Set.of(), file.getStringSet("tags", null));
    }

    @Test
    public void syncToProviderCopiesFileOnlyValues() {
        // commit writes the file synchronously and bypasses the provider, so there is no row
        // before syncToProvider runs.
        app.getSharedPreferences("com.galverix.lockrotation.settings", 0).edit()
                .putString("com.example.app", "3").putBoolean("EXCLUDE_com.example.app", true).commit();
        assertNull(SettingsClient.getSetting(app, "com.example.app", null));
        app.syncToProvider();
        assertEquals("3", SettingsClient.getSetting(app, "com.example.app", null));
        // The boolean from the file is stored in the provider as the text "true".
        assertEquals("true", SettingsClient.getSetting(app, "EXCLUDE_com.example.app", null));
    }
}
