/*
 * Robolectric tests drive SearchActivity and CategoryVideoListActivity against the local server on
 * port 8080 and check each activity's items list. In that list a video, a View for an ad row and
 * null for the trailing loader row sit side by side. search and openList start a query or a
 * category screen the way the UI does, and waitFor polls until the asynchronous page lands before
 * anything is asserted. Scrolling to the end triggers paging, pulling the SwipeRefreshLayout
 * triggers a refresh, and stopping the server makes loads fail.
 */
package com.renlerel.vidifeed;

import static com.renlerel.vidifeed.FeedTest.id;
import static com.renlerel.vidifeed.FeedTest.pull;
import static com.renlerel.vidifeed.FeedTest.row;
import static com.renlerel.vidifeed.FeedTest.scrollToEnd;
import static com.renlerel.vidifeed.FeedTest.started;
import static com.renlerel.vidifeed.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The h2000dp qualifier gives a very tall screen, so many rows are laid out at once.
 */
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class SearchTest extends AppTestBase {

    /**
     * Settles first, then submits through the toolbar's SearchView, since setQuery with true fires
     * the same submit as a user's search key.
     */
    static void search(SearchActivity s, String query) {
        FeedTest.settle();
        ((SearchView) ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
    }

    /**
     * id, title and type travel as extras, which the activity reads; setup runs it through create,
     * start and resume before it is returned.
     */
    static CategoryVideoListActivity openList(int id, String title, String type) {
        Intent i = new Intent(App.getInstance(), CategoryVideoListActivity.class)
                .putExtra("id", id).putExtra("title", title).putExtra("type", type);
        return Robolectric.buildActivity(CategoryVideoListActivity.class, i).setup().get();
    }

    @Test
    public void searchFromMainToolbarLoadsPagesWithAdAfterEveryThirdVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedTest.settle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search, 0);
        final SearchActivity s = Robolectric.buildActivity(SearchActivity.class, started(main, SearchActivity.class)).setup().get();
        search(s, "status");
        // First page traced: video at 0, ad at 1, three videos, ad at 5, and so on to the ad at
        // 13, then null at 14 as the loader row, so 10 videos plus 4 ads plus the loader.
        waitFor(() -> s.items.size() == 15);
        assertEquals(150, id(s.items.get(0)));
        for (int i : new int[] {1, 5, 9, 13})
            assertTrue(s.items.get(i) instanceof View);
        assertEquals(112, id(s.items.get(12)));
        assertNull(s.items.get(14));
        RecyclerView list = s.findViewById(R.id.list);
        assertEquals("Sad Shayari Status", text(row(list, 0), R.id.title));

        // A refresh that fails keeps the list, and paging goes on after it.
        final SwipeRefreshLayout swipe = s.findViewById(R.id.swipeRefreshLayout);
        // With the server down the refresh fails, yet the 15 entries stay and the spinner still
        // stops.
        server.stop();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // The server comes back on the same port before the scroll, so the next page can load.
        server = StubServer.start(8080);
        assertEquals(15, s.items.size());
        scrollToEnd(list);
        // The second page puts video 110 where the loader was at 14 and ads at 15 and 19, and adds
        // no new null at the end, for 20 entries.
        waitFor(() -> s.items.size() == 20);
        assertEquals(110, id(s.items.get(14)));
        assertTrue(s.items.get(15) instanceof View && s.items.get(19) instanceof View);
        assertEquals(101, id(s.items.get(18)));
    }

    @Test
    public void shortQueryRefusedNoMatchToldStickerAdSlotAndRefreshResendsQuery() throws Exception {
        final SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SwipeRefreshLayout swipe = s.findViewById(R.id.swipeRefreshLayout);
        // With no query yet, a pull does not start a refresh.
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        // Trimmed, the query is two characters, under the three-character minimum, so it is
        // refused with a toast and nothing loads.
        search(s, " ab ");
        assertEquals("Please enter some keyword of atleast 3 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        search(s, "xyz");
        waitFor(() -> "No Video Found".equals(ShadowToast.getTextOfLatestToast()));

        search(s, "status");
        waitFor(() -> s.items.size() == 15);
        // A new search drops the page of the old one that is still on its way.
        s.loadVideos(s.offset, Config.VIDEOS_PER_PAGE, s.query);
        ((SearchView) ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery("funny", true);
        // After the new refresh ends, the 300 ms sleep and settle give the old query's page time
        // to arrive, so the count of 4 below shows it was dropped.
        waitFor(() -> !s.refreshPending);
        Thread.sleep(300);
        FeedTest.settle();
        // "funny" gives video, ad, video, video 101, with no loader row after them.
        assertEquals(4, s.items.size());
        assertTrue(s.items.get(1) instanceof View);
        assertEquals(101, id(s.items.get(3)));
        RecyclerView list = s.findViewById(R.id.list);
        // Position 1 is rebound and settled before the ad row's first child is read as the sticker
        // image.
        list.getAdapter().notifyItemChanged(1);
        FeedTest.settle();
        ImageView sticker = (ImageView) ((ViewGroup) row(list, 1)).getChildAt(0);
        assertEquals(R.mipmap.stickers, shadowOf(sticker.getDrawable()).getCreatedFromResId());
        sticker.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.stickers",
                shadowOf(s).getNextStartedActivity().getDataString());

        // The refresh sends the current query, "funny", again, so the same four entries come back,
        // led by video 136.
        pull(swipe);
        waitFor(() -> !s.refreshPending);
        assertEquals(4, s.items.size());
        assertEquals(136, id(s.items.get(0)));
    }

    @Test
    public void categoryListShowsTitleUpAndPagedVideosOpeningPlayers() throws Exception {
        final CategoryVideoListActivity a = openList(2, "Punjabi", "language");
        assertEquals("Punjabi", a.getSupportActionBar().getTitle());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        waitFor(() -> a.items.size() == 15);
        assertEquals(147, id(a.items.get(0)));
        RecyclerView list = a.findViewById(R.id.list);
        row(list, 0).performClick();
        started(a, VideoPlayerSmallActivity.class);
        assertEquals(147, App.getInstance().getCurrentVideo().getId());
        row(list, 3).performClick();
        started(a, VideoPlayerFullActivity.class);

        scrollToEnd(list);
        waitFor(() -> a.items.size() == 17);
        assertEquals(107, id(a.items.get(16)));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void categoryListNullPageDropsLoaderRowWithoutToast() throws Exception {
        final CategoryVideoListActivity a = openList(1, "Sad", "category");
        waitFor(() -> a.items.size() == 15);
        assertNull(a.items.get(14));
        scrollToEnd((RecyclerView) a.findViewById(R.id.list));
        // This category's next page comes back null, so the loader row at 14 is removed, leaving
        // 14 entries, and no toast is shown.
        waitFor(() -> a.items.size() == 14);
        assertEquals(104, id(a.items.get(12)));
        assertNull(ShadowToast.getTextOfLatestToast());
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefreshLayout);
        // The pull starts a refresh at once, and the test waits for it to end so nothing is left
        // pending.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !a.refreshPending);
    }
}
