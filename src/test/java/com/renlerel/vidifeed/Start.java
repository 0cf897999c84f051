/*
 * The splash is polled until it starts an activity, and that intent builds MainActivity. Once the
 * feed arrives, each adapter position is scrolled into view so its bound row can be printed. The
 * main looper stays paused unless idled, so posted work and animations run only in those calls,
 * while the short real sleeps give network threads time to deliver.
 */
package com.renlerel.vidifeed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start on its host, Robolectric: launches the launcher activity, lets the splash
 * animations end, follows it to MainActivity, waits for the feed and prints the main screen's rows.
 * Not a test: README runs it with `-Dtest=Start`, the stub server running as its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Each round moves the looper clock on by 100 ms, so 300 rounds allow about 30 seconds of
        // splash.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash opened " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        // Waits for at least three entries, or gives up after 500 rounds of idling and 20 ms
        // sleeps.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Toolbar categories: " + main.categoryNames);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Scrolling and then idling lays the row out; a row still not laid out gives a null
            // holder and is skipped.
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            View row = holder == null ? null : holder.itemView;
            TextView title = row == null ? null : (TextView) row.findViewById(R.id.title);
            if (title != null) {
                System.out.println(title.getText() + " | " + text(row, R.id.category) + " | "
                        + text(row, R.id.language) + " | " + text(row, R.id.downloads));
            } else if (row != null && position < list.getAdapter().getItemCount() - 1) {
                // A row with no title is named by its view type used as an index, so types 0, 2
                // and 4 print loading, ad and banner, and the last position never reaches this
                // line.
                System.out.println(new String[]{"[loading more]", "", "[ad]", "", "[banner]"}[list.getAdapter().getItemViewType(position)]);
            }
        }
    }

    static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
