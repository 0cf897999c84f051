/*
 * Drives both player activities, Full and Small, and provides helpers that DownloadShareTest
 * imports statically. video fetches the server's latest.php answer and builds a VideoItem from it;
 * open makes that video the App's current one and then builds the player. The tests cover playback
 * and lifecycle, related lists with ad rows, reloading after a failed load, the chain of players
 * started for a result, back handling, reports that need a login, and the rate prompt counted per
 * player start. All of them talk to the local server on port 8080.
 */
package com.renlerel.vidifeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renlerel.model.VideoItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.IntPredicate;

import server.StubServer;

public class PlayerTest extends AppTestBase {
    /**
     * Every video in the server's data plays this URL; tests compare media items and related
     * entries with it.
     */
    static final String CLIP = "http://127.0.0.1:8080/media/clip.mp4";
    static final Class<VideoPlayerFullActivity> FULL = VideoPlayerFullActivity.class;
    static final Class<VideoPlayerSmallActivity> SMALL = VideoPlayerSmallActivity.class;
    /**
     * Looping tests visit Full first, then Small.
     */
    static final Class<?>[] PLAYERS = {FULL, SMALL};

    @Before
    public void database() {
        // Only creates the database; unlike DownloadShareTest, it neither opens nor keeps an
        // adapter.
        new DownloadDataAdapter(RuntimeEnvironment.getApplication()).createDatabase();
    }

    /** The video as the feed's parser fills it from the server's latest.php answer. */
    static VideoItem video(int id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/latest.php").openConnection();
        // setDoOutput makes HttpURLConnection send a POST with this form body; limit=50 gets the
        // whole list in one page.
        c.setDoOutput(true);
        c.getOutputStream().write("id=0&start=0&limit=50&type=0&version=1".getBytes());
        // The \A delimiter makes the Scanner return the whole body as one token.
        JSONArray a = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("videos");
        // The loop has no bound: an id missing from the answer ends in a JSONException from
        // getJSONObject past the end of the array.
        for (int i = 0; ; i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getInt("id") != id) continue;
            VideoItem v = new VideoItem();
            v.setId(id);
            v.setCategoryId(o.getInt("cid"));
            v.setLanguageId(o.getInt("language_id"));
            v.setDownloads(o.getInt("downloads"));
            v.setFullScreen(o.getInt("is_full_screen"));
            v.setTitle(o.getString("title"));
            v.setVideoUrl(o.getString("video_url"));
            v.setThumbnailUrl(o.getString("video_thumb"));
            v.setUploadedBy(o.getString("uploaded_by"));
            v.setUploadedByName(o.getString("uploaded_by_name"));
            v.setCategoryName(o.getString("cname"));
            v.setLanguage(o.getString("language"));
            return v;
        }
    }

    /** Opens a player the way the feed does: the tapped video made current, then the activity. */
    static <T extends Activity> T open(Class<T> player, int id) throws Exception {
        // The intent carries no extras, so the player can find its video only through the App's
        // current video, which must be set first.
        App.getInstance().setCurrentVideo(video(id));
        T a = Robolectric.buildActivity(player, new Intent(App.getInstance(), player)).setup().get();
        idle();
        return a;
    }

    /** Full plays 150 "Sad Shayari Status", Small 148 "Kids Say the Funniest". */
    static int id(Class<?> player) {
        return player == FULL ? 150 : 148;
    }

    static Activity open(Class<?> player) throws Exception {
        // asSubclass throws ClassCastException if the class is not an Activity.
        return open(player.asSubclass(Activity.class), id(player));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static SimpleExoPlayer player(Activity a) {
        return (SimpleExoPlayer) ((PlayerView) a.findViewById(R.id.player)).getPlayer();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so fields declared in a superclass are
        // not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for the list row titled so, scrolled into view. */
    static View row(final RecyclerView list, final String title) throws Exception {
        final View[] found = new View[1];
        waitFor(() -> {
            // Each position is scrolled into view in turn, because only bound holders can be read;
            // the sweep stops once the title is found, and waitFor repeats it while rows still
            // load.
            for (int p = 0; p < list.getAdapter().getItemCount() && found[0] == null; p++) {
                list.scrollToPosition(p);
                idle();
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(p);
                TextView t = h == null ? null : (TextView) h.itemView.findViewById(R.id.title);
                if (t != null && t.getText().toString().equals(title)) found[0] = h.itemView;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static ActivityController<? extends Activity> next(Activity from, Class<?> expected) {
        // Takes the next started intent, checks its target class, and builds that activity with
        // setup using the same intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), i).setup();
    }

    @Test
    public void feedTapPlaysInThePlayerOfItsType() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.list);
        row(feed, "Sad Shayari Status").performClick();
        // The last argument is the category id the category label must pass on: 1 for Sad, 3 for
        // Funny.
        plays(next(main, FULL), "Sad Shayari Status", "Sad", "301 Downloads", 1);
        row(feed, "Kids Say the Funniest").performClick();
        plays(next(main, SMALL), "Kids Say the Funniest", "Funny", "211 Downloads", 3);
    }

    void plays(ActivityController<? extends Activity> c, String title, String category, String downloads, int cid) {
        Activity a = c.get();
        SimpleExoPlayer p = player(a);
        assertEquals(CLIP, p.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(p.getPlayWhenReady());
        assertEquals(title, text(a, R.id.video_title));
        assertEquals(category, text(a, R.id.category));
        assertEquals(downloads, text(a, R.id.downloads));
        // A player opened from the feed hides home; one opened from a related list shows it.
        assertEquals(View.GONE, a.findViewById(R.id.home).getVisibility());
        a.findViewById(R.id.category).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryVideoListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(cid, i.getIntExtra("id", 0));
        assertEquals(category, i.getStringExtra("title"));
        assertEquals("category", i.getStringExtra("type"));
        PlayerView view = a.findViewById(R.id.player);
        // Hiding and showing the controller must hide and show top_layout with it.
        view.hideController();
        assertEquals(View.GONE, a.findViewById(R.id.top_layout).getVisibility());
        view.showController();
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_layout).getVisibility());
        // Pausing stops playback and mutes; resuming brings the volume back to 1.
        c.pause();
        assertFalse(p.getPlayWhenReady());
        assertEquals(0f, p.getVolume(), 0);
        c.resume();
        assertEquals(1f, p.getVolume(), 0);
        c.pause().stop().destroy();
        // After destroy the player must be idle.
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    }

    /** Full: 142 (Funny, Punjabi) has 16 related videos; Small: 148 (Funny, Hindi) has 19. */
    @Test
    public void relatedVideosWithAdsInBothPlayers() throws Exception {
        final VideoPlayerFullActivity full = open(FULL, 142);
        assertEquals(View.GONE, full.relatedLayout.getVisibility());
        full.showRelatedButton.performClick();
        assertFalse(full.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, full.relatedLayout.getVisibility());
        waitFor(() -> full.relatedItems.size() > 0);
        // Full puts an ad after index 1 and after every fifth index: 1, 5, 10 and 15, so 16 videos
        // + 4 ads = 20 entries.
        related(full.relatedItems, 142, 3, 2, 16, i -> i == 1 || (i > 0 && i % 5 == 0));
        GridLayoutManager grid = (GridLayoutManager) full.relatedRecycler.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        for (int p = 0; p < full.relatedItems.size(); p++)
            assertEquals(full.relatedItems.get(p) instanceof View ? 2 : 1, grid.getSpanSizeLookup().getSpanSize(p));
        full.closeRelatedButton.performClick();
        // Lets the main looper's delayed work run before the panel is checked as hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, full.relatedLayout.getVisibility());

        final VideoPlayerSmallActivity small = open(SMALL, 148);
        waitFor(() -> small.videoList.size() > 0);
        // Small puts an ad after indexes 0, 4, 8, 12 and 16, so 19 videos + 5 ads = 24 entries.
        related(small.videoList, 148, 3, 1, 19, i -> i % 4 == 0);
    }

    /** Videos of the same category or language, none the playing one; an ad after each video the rule names. */
    static void related(List<Object> items, int id, int cid, int lid, int videos, IntPredicate adAfter) {
        // k walks video and ad entries alike; the last check makes sure nothing comes after the
        // expected pattern.
        int k = 0;
        for (int i = 0; i < videos; i++) {
            VideoItem v = (VideoItem) items.get(k++);
            assertTrue(v.getId() != id && (v.getCategoryId() == cid || v.getLanguageId() == lid));
            assertEquals(CLIP, v.getVideoUrl());
            if (adAfter.test(i))
                assertTrue(items.get(k++) instanceof View);
        }
        assertEquals(k, items.size());
    }

    @Test
    public void failedRelatedLoadOffersReload() throws Exception {
        final VideoPlayerFullActivity full = open(FULL, 142);
        // The Small player below is built with no intent, so it plays whatever is current, here
        // 148.
        App.getInstance().setCurrentVideo(video(148));
        server.stop();
        final VideoPlayerSmallActivity small = Robolectric.buildActivity(SMALL).setup().get();
        full.showRelatedButton.performClick();
        // Both loads fail with the server down, and each shows reload and hides its progress bar.
        waitFor(() -> full.reloadButton.getVisibility() == View.VISIBLE && small.reloadButton.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, full.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, small.progressBar.getVisibility());
        server = StubServer.start(8080);
        full.reloadButton.performClick();
        small.reloadButton.performClick();
        assertEquals(View.INVISIBLE, full.reloadButton.getVisibility());
        // After the restart, reload fills both lists to their full sizes, 20 and 24.
        waitFor(() -> full.relatedItems.size() == 20 && small.videoList.size() == 24);
    }

    /** Feed -> Full 142 -> its related small 148 -> its related full 150 -> its related small 104; home closes them in turn. */
    @Test
    public void relatedTapOpensPlayerForResultAndHomeClosesTheChain() throws Exception {
        List<Activity> chain = new ArrayList<>();
        List<Intent> asked = new ArrayList<>();
        chain.add(open(FULL, 142));
        String[] titles = {"Kids Say the Funniest", "Sad Shayari Status", "Sad Song Status 1"};
        Class<?>[] types = {SMALL, FULL, SMALL};
        for (int s = 0; s < 3; s++) {
            Activity a = chain.get(s);
            View show = a.findViewById(R.id.show_related);
            // Only Full has a show-related button; Small's related list is already visible, so the
            // view is null there.
            if (show != null) show.performClick();
            row((RecyclerView) a.findViewById(R.id.relatedvideos), titles[s]).performClick();
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            // Related taps use request code 5, and the tapped video is made current before the
            // next player starts.
            assertEquals(5, r.requestCode);
            assertEquals(types[s].getName(), r.intent.getComponent().getClassName());
            assertEquals(titles[s], App.getInstance().getCurrentVideo().getTitle());
            asked.add(r.intent);
            Activity b = Robolectric.buildActivity(types[s].asSubclass(Activity.class), r.intent).setup().get();
            assertEquals(View.VISIBLE, b.findViewById(R.id.home).getVisibility());
            chain.add(b);
        }
        // Home is tapped only on the last player; walking back, each earlier player receives
        // RESULT_OK from the next one and must then finish with RESULT_OK itself.
        chain.get(3).findViewById(R.id.home).performClick();
        for (int s = 3; s >= 0; s--) {
            if (s < 3)
                shadowOf(chain.get(s)).receiveResult(asked.get(s), Activity.RESULT_OK, null);
            assertTrue(chain.get(s).isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(chain.get(s)).getResultCode());
        }
    }

    @Test
    public void fullBackImageClosesRelatedPanelThenPlayer() throws Exception {
        VideoPlayerFullActivity full = open(FULL, 150);
        full.showRelatedButton.performClick();
        // The first back closes the open related panel and leaves the activity running; the second
        // finishes it.
        full.backButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, full.relatedLayout.getVisibility());
        assertFalse(full.isFinishing());
        full.backButton.performClick();
        assertTrue(full.isFinishing());
    }

    /** Each player: without login, login first (a cancel stops there), then the report; with login, the report at once. */
    @Test
    public void reportNeedsLoginThenReachesServer() throws Exception {
        for (Class<?> c : PLAYERS) {
            int id = id(c);
            // Cleared prefs mean no saved login, so the report first asks for one.
            App.getInstance().getPrefs().edit().clear().commit();
            Activity a = open(c);
            a.findViewById(R.id.report).performClick();
            IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
            // Request code 6 starts LoginActivity.
            assertEquals(6, login.requestCode);
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            // Cleared so that the check after the cancelled result sees only what that result
            // started, which must be nothing.
            shadowOf(a).clearNextStartedActivities();
            shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(a).getNextStartedActivity());

            LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
            ((TextView) l.findViewById(R.id.name)).setText("Asha");
            l.findViewById(R.id.login).performClick();
            // With only the name filled in, login refuses, shows a toast and stays open.
            assertEquals("Please enter your name and email", ShadowToast.getTextOfLatestToast());
            assertFalse(l.isFinishing());
            ((TextView) l.findViewById(R.id.email)).setText("asha@example.com");
            l.findViewById(R.id.login).performClick();
            assertTrue(l.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
            // The login's result is passed to the player by hand; with RESULT_OK the player opens
            // the report.
            shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null);
            assertFalse(a.isFinishing());
            final Activity report = next(a, ReportActivity.class).get();
            // The video id reaches the report as a String extra.
            assertEquals(id + "", report.getIntent().getStringExtra("vid"));
            report.findViewById(R.id.submit).performClick();
            assertEquals("Please enter a reason", ShadowToast.getTextOfLatestToast());
            ((TextView) report.findViewById(R.id.reason)).setText("Spam");
            report.findViewById(R.id.submit).performClick();
            waitFor(report::isFinishing);
            assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
            // The server keeps each report as video id, reason and email; the newest one is
            // checked.
            assertArrayEquals(new String[]{id + "", "Spam", "asha@example.com"}, server.reports().get(server.reports().size() - 1));

            // The login is now stored, so the report opens at once.
            a.findViewById(R.id.report).performClick();
            assertEquals(id + "", next(a, ReportActivity.class).get().getIntent().getStringExtra("vid"));
        }
    }

    /** The 5th player start prompts; Later starts the count again, Rate Now and No, Thanks stop it. */
    @Test
    public void appRaterOnPlayerStartAndInterstitialFallsBackToAdmob() throws Exception {
        android.content.SharedPreferences prefs = App.getInstance().getPrefs();
        // With 3 stored, this player start shows no prompt; the loop sets 4, so its start prompts.
        prefs.edit().putInt("launch_count", 3).commit();
        VideoPlayerFullActivity full = open(FULL, 150);
        assertNull(ShadowDialog.getLatestDialog());
        AdManager ads = (AdManager) field(full, "adManager");
        // The interstitial fell back to AdMob, leaving admobAd set.
        assertNotNull(ads.admobAd);

        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int b : buttons) {
            prefs.edit().putInt("launch_count", 4).putBoolean("dontshowagain", false).commit();
            // Negative is tried in Small, so the prompt is seen from both players.
            Class<? extends Activity> type = b == DialogInterface.BUTTON_NEGATIVE ? SMALL : FULL;
            Activity a = open(type, 150);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            d.getButton(b).performClick();
            idle();
            assertFalse(d.isShowing());
            // Later resets the count to 0 and keeps prompting; Rate Now and No, Thanks leave 5 and
            // set dontshowagain.
            assertEquals(b == DialogInterface.BUTTON_NEUTRAL ? 0 : 5, prefs.getInt("launch_count", -1));
            assertEquals(b != DialogInterface.BUTTON_NEUTRAL, prefs.getBoolean("dontshowagain", false));
            Intent store = shadowOf(a).getNextStartedActivity();
            // Only Rate Now opens the store page.
            assertEquals(b == DialogInterface.BUTTON_POSITIVE ? "market://details?id=com.renlerel.vidifeed" : null,
                    store == null ? null : store.getDataString());
        }
        // The loop ends with Rate Now, so dontshowagain is set and a further start leaves the
        // count at 5.
        open(SMALL, 150);
        assertEquals(5, prefs.getInt("launch_count", -1));
    }
}
