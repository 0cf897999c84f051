/*
 * Covers the menu tab of MainActivity: the notification settings dialog and its OneSignal tags,
 * the rate, more-apps, share and suggestion intents, the legal pages and the banner ad. openMenu
 * builds the activity and selects tab 2. click taps a view and returns the next started intent, or
 * null when the tap only opened a dialog. dialog and press act on the latest AlertDialog, and tags
 * reads the current tags through OneSignal.getTags.
 */
package com.renlerel.vidifeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppTestBase {
    /**
     * Expected both as the rate target and as the last line of the share text.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.renlerel.vidifeed";

    static MainActivity openMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        return main;
    }

    static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
        // Taking the intent removes it from the shadow's queue, so each click's result is read
        // once.
        return shadowOf(main).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static JSONObject tags() {
        // Holds the value given to the callback; null is returned if the handler has not run by
        // the time getTags returns.
        final JSONObject[] got = new JSONObject[1];
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            public void tagsAvailable(JSONObject tags) {
                got[0] = tags;
            }
        });
        return got[0];
    }

    @Test
    public void notificationSaveSendsTagsThatNextSplashReadsBack() throws Exception {
        SharedPreferences prefs = App.getInstance().getPrefs();
        MainActivity main = openMenu();
        click(main, R.id.notification);
        ListView list = dialog().getListView();
        assertEquals(2, list.getCount());
        assertEquals("Daily Notification", list.getItemAtPosition(0));
        // Item 0 starts checked, so this click unchecks it; saving then stores daily as false
        // while festival stays true, in both prefs and tags.
        list.performItemClick(list.getChildAt(0), 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("daily_noti", true));
        assertTrue(prefs.getBoolean("festival_noti", false));
        assertEquals("false", tags().getString("daily_noti"));
        assertEquals("true", tags().getString("festival_noti"));

        // The prefs are cleared, and creating SplashActivity alone brings both values back, so
        // they come from the tags sent above.
        prefs.edit().clear().commit();
        Robolectric.buildActivity(SplashActivity.class).create();
        assertFalse(prefs.getBoolean("daily_noti", true));
        assertTrue(prefs.getBoolean("festival_noti", false));
    }

    @Test
    public void notificationDialogShowsPrefsAndCancelChangesNothing() throws Exception {
        SharedPreferences prefs = App.getInstance().getPrefs();
        // The seeded prefs must show as checks: item 0 unchecked, item 1 checked.
        prefs.edit().putBoolean("daily_noti", false).putBoolean("festival_noti", true).commit();
        // String.valueOf compares safely even when tags() returns null.
        String before = String.valueOf(tags());
        MainActivity main = openMenu();
        click(main, R.id.notification);
        ListView list = dialog().getListView();
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // After the toggle, cancel must leave the prefs and the tags as they were.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(prefs.getBoolean("daily_noti", true));
        assertTrue(prefs.getBoolean("festival_noti", false));
        assertEquals(before, String.valueOf(tags()));
    }

    @Test
    public void rateMoreAppsShareAndSuggestion() {
        MainActivity main = openMenu();
        Intent rate = click(main, R.id.rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
        Intent more = click(main, R.id.moreapps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:Example+Studio", more.getDataString());
        Intent share = click(main, R.id.shareapp);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + STORE));

        // The suggestion item first shows a dialog and starts nothing, so the click returns null.
        assertNull(click(main, R.id.suggestion));
        assertEquals("Do you have Suggestions for us?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.suggestion);
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive starts a chooser around a SENDTO mailto intent; getSchemeSpecificPart yields
        // the bare address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("VidiFeed Suggestion", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void dmcaAndPrivacyOpenLegalPages() {
        MainActivity main = openMenu();
        // Each row is a menu item id, the expected toolbar title and the URL the web view must
        // load.
        Object[][] rows = {
                {R.id.dmca_copyright, "DMCA Policy", "http://www.publisher.example/policy/vidifeed-dmca.html"},
                {R.id.privacy_policy, "Privacy Policy", "http://www.publisher.example/policy/vidifeed-policy.html"}};
        for (Object[] row : rows) {
            Intent intent = click(main, (Integer) row[0]);
            assertEquals(LegalActivity.class.getName(), intent.getComponent().getClassName());
            // Built from the intent the menu started, so the page gets the same extras.
            LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
            assertEquals(row[1], legal.getSupportActionBar().getTitle());
            assertEquals(row[2], shadowOf((WebView) legal.findViewById(R.id.webview)).getLastLoadedUrl());
            // The home menu item must finish the page.
            shadowOf(legal).clickMenuItem(android.R.id.home);
            assertTrue(legal.isFinishing());
        }
    }

    @Test
    public void menuPageShowsBanner() {
        MainActivity main = openMenu();
        RelativeLayout container = (RelativeLayout) main.findViewById(R.id.banner_container);
        // Exactly one child, and it is an AdView.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }
}
