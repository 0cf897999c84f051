/*
 * Exercises MainActivity's feed and categories tabs, including paging, filtering and taps, against
 * the local server. A tall screen qualifier lays out many rows at once. startMain builds the
 * activity, waits until the latest fragment holds more than ten entries, then keeps that list and
 * its RecyclerView, and settle advances the main looper so binding and scrolling can run. The
 * items list mixes BannerItem, VideoItem, View entries for ads and a null tail entry, and the
 * tests assert on its positions directly.
 */
package com.renlerel.vidifeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlerel.model.BannerItem;
import com.renlerel.model.VideoItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * A 2000dp height keeps the first rows bound without scrolling, so view holders for positions such
 * as 1 and 2 can be found at once.
 */
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class FeedTest extends AppTestBase {
    /**
     * Filled by startMain; every test but the categories test calls it first.
     */
    MainActivity main;
    ArrayList<Object> items;
    RecyclerView list;

    void startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Neither the fragment nor its first page is ready right after setup, hence the wait for
        // both.
        waitFor(() -> main.latestFragment != null && main.latestFragment.items.size() > 10);
        items = main.latestFragment.items;
        list = main.latestFragment.getView().findViewById(R.id.list);
        // Settles so that the first rows are bound before tests look up their view holders.
        settle();
    }

    static void settle() {
        // Runs the main-looper tasks due within the next 500 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static View row(RecyclerView list, int pos) {
        // findViewHolderForAdapterPosition returns null for an unbound position, so callers scroll
        // to off-screen rows first, or this throws.
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int id(Object item) {
        return ((VideoItem) item).getId();
    }

    static void scrollToEnd(RecyclerView list) {
        // Bringing the last position, the null tail, into view is what the tests rely on to load
        // the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    static void pull(View swipe) throws Exception {
        // Calls the private refresh listener directly, which needs no drag gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    static Intent started(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static void assertList(Intent i, int id, String title, String type) {
        // getIntExtra defaults to 0, so a missing id shows up as a mismatch with 0.
        assertEquals(id, i.getIntExtra("id", 0));
        assertEquals(title, i.getStringExtra("title"));
        assertEquals(type, i.getStringExtra("type"));
    }

    @Test
    public void latestFeedShowsBannerCardsAdsAndNextPageOnScroll() throws Exception {
        startMain();
        // The first page is 1 banner, 10 videos at 1–5 and 7–11, ads at 6 and 12, and a null tail
        // at 13: 14 entries.
        BannerItem banner = (BannerItem) items.get(0);
        assertEquals("https://example.com/festive", banner.getLink());
        assertTrue(banner.getImageUrl().endsWith("/media/b1.png"));
        assertEquals(150, id(items.get(1)));
        assertEquals(132, id(items.get(11)));
        assertTrue(items.get(6) instanceof View && items.get(12) instanceof View);
        assertNull(items.get(13));
        assertEquals(14, items.size());
        View card = row(list, 1);
        assertEquals("Sad Shayari Status", text(card, R.id.title));
        assertEquals("Sad", text(card, R.id.category));
        assertEquals("Hindi", text(card, R.id.language));
        assertEquals("301 Downloads", text(card, R.id.downloads));

        scrollToEnd(list);
        // The next page replaces the null tail: 14 − 1 + 10 videos + 2 ads + a new null = 26, with
        // video 130 at index 13.
        waitFor(() -> items.size() == 26);
        assertEquals(130, id(items.get(13)));
        assertNull(items.get(25));
    }

    @Test
    public void feedPagingEndsOnShortPageOrNullAndCategoryRefreshAndTopReload() throws Exception {
        startMain();
        scrollToEnd(list);
        waitFor(() -> items.size() == 26);
        scrollToEnd(list);
        // The third page is short: 26 − 1 + 9 = 34, ending with video 101 and no null tail. Paging
        // stops, so a further scroll starts no refresh.
        waitFor(() -> items.size() == 34);
        assertEquals(101, id(items.get(33)));
        SwipeRefreshLayout swipe = main.latestFragment.getView().findViewById(R.id.swipeRefreshLayout);
        scrollToEnd(list);
        assertFalse(swipe.isRefreshing());

        // The fab scrolls back to the top, so the first child is at adapter position 0.
        main.latestFragment.fab.performClick();
        settle();
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));

        waitFor(() -> main.categorySpinner.getCount() == 4);
        // Selecting another category reloads from its first page: 14 entries with video 144 at
        // index 2.
        main.categorySpinner.setSelection(1);
        waitFor(() -> items.size() == 14 && id(items.get(2)) == 144);
        assertNull(items.get(13));
        scrollToEnd(list);
        // That category's next page brings no videos, so the null tail is dropped and the list
        // ends at 13 entries, an ad view last.
        waitFor(() -> items.size() == 13);
        assertTrue(items.get(12) instanceof View);

        list.scrollToPosition(0);
        settle();
        // A pull refresh reloads the selected category's first page, putting the null tail back.
        pull(swipe);
        waitFor(() -> items.size() == 14);
        assertEquals(144, id(items.get(2)));
        assertNull(items.get(13));
    }

    @Test
    public void feedTapsOpenPlayersLanguageListBannerLinkAndHouseAd() throws Exception {
        startMain();
        // Row 1 (video 150) opens the Full player and row 2 (148) the Small one; each tap also
        // makes its video current.
        row(list, 1).performClick();
        started(main, VideoPlayerFullActivity.class);
        assertEquals(150, App.getInstance().getCurrentVideo().getId());
        row(list, 2).performClick();
        started(main, VideoPlayerSmallActivity.class);
        assertEquals(148, App.getInstance().getCurrentVideo().getId());
        // The language label on a card opens the language list, not the player.
        row(list, 1).findViewById(R.id.language).performClick();
        assertList(started(main, CategoryVideoListActivity.class), 1, "Hindi", "language");
        row(list, 0).performClick();
        assertEquals("https://example.com/festive", shadowOf(main).getNextStartedActivity().getDataString());

        waitFor(() -> App.getInstance().getBanners().size() == 2);
        // Once both banners have arrived, the ad view at index 6 carries tag "-1", and its first
        // child opens a banner link.
        assertEquals("-1", ((View) items.get(6)).getTag());
        list.scrollToPosition(6);
        settle();
        ((ViewGroup) row(list, 6)).getChildAt(0).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://example.com/"));
    }

    @Test
    public void categoriesPageListsCategoriesAndLanguagesAndOpensTheirVideos() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This test skips startMain and waits for the categories to arrive instead.
        waitFor(() -> main.categoryAdapter.getItemCount() == 3);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        RecyclerView cats = main.findViewById(R.id.categories), langs = main.findViewById(R.id.languages);
        String[] titles = {"Sad", "Love", "Funny"};
        int[] colors = {R.color.fuchsia, R.color.teal, R.color.green};
        // Category i shows the i-th title on the i-th color background.
        for (int i = 0; i < 3; i++) {
            View layout = cats.getChildAt(i).findViewById(R.id.layout);
            assertEquals(titles[i], text(layout, R.id.text));
            assertEquals(main.getColor(colors[i]), ((ColorDrawable) layout.getBackground()).getColor());
        }
        assertEquals(2, langs.getChildCount());
        assertEquals("Hindi", text(langs.getChildAt(0), R.id.button));
        cats.getChildAt(1).findViewById(R.id.layout).performClick();
        assertList(started(main, CategoryVideoListActivity.class), 2, "Love", "category");
        langs.getChildAt(1).findViewById(R.id.button).performClick();
        assertList(started(main, CategoryVideoListActivity.class), 2, "Punjabi", "language");
        ArrayList<BannerItem> banners = App.getInstance().getBanners();
        assertEquals("https://example.com/festive", banners.get(0).getLink());
        assertEquals("https://example.com/stickers", banners.get(1).getLink());
    }
}
