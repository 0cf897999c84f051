/*
 * Checks the first launch: the splash must build the database, seed the settings and hand over to
 * MainActivity once its animation has run, and the database must be copied again only when the
 * stored version is not 2. OneSignal's static tag map is reached by reflection so that tags set in
 * one place do not leak into another.
 */
package com.renlerel.vidifeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

public class StartTest extends AppTestBase {
    /**
     * A field rather than a local, because the waitFor lambda assigns it.
     */
    Intent next;

    static void clearTags() throws Exception {
        Field f = OneSignal.class.getDeclaredField("tags");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void splashBuildsDatabaseKeepsSettingsAndOpensMainAfterAnimation() throws Exception {
        // The tag is sent just before the splash is built and cleared just after, so only the
        // splash's creation can read it, and daily_noti being false in prefs below shows that it
        // was copied over.
        clearTags();
        OneSignal.sendTag("daily_noti", "false");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        clearTags();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
            return next != null;
        });
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        SharedPreferences p = App.getInstance().getPrefs();
        assertFalse(p.getBoolean("daily_noti", true));
        assertTrue(p.getBoolean("festival_noti", false));
        assertEquals(2, p.getInt("version", 0));
        assertTrue(splash.getDatabasePath("vidifeed.db").exists());
        assertEquals(1, App.getInstance().getVersionCode());
    }

    boolean hasRow() {
        return new DownloadDataAdapter(App.getInstance()).createDatabase().openDatabase().isDownloaded(150);
    }

    @Test
    public void databaseIsCopiedAgainOnlyWhenStoredVersionIsNot2() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(App.getInstance());
        helper.initializeDatabase();
        helper.getWritableDatabase().execSQL("INSERT INTO downloads (videoid) VALUES (150)");
        helper.close();
        assertTrue(hasRow());
        // commit writes at once, so the next open sees version 1, copies the database afresh,
        // which drops video 150's row, and stores 2 again.
        App.getInstance().getPrefs().edit().putInt("version", 1).commit();
        assertFalse(hasRow());
        assertEquals(2, App.getInstance().getPrefs().getInt("version", 0));
    }
}
