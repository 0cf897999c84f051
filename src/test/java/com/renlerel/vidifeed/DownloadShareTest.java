/*
 * Drives the download and share buttons of both players under Robolectric, checking progress,
 * toasts, the saved file, the downloads table and the intents the players start. Before each test
 * the download database is opened and FileProvider's cached roots are emptied, so the provider
 * resolves each test's storage folder fresh. The helpers read the download button's drawable, wait
 * for the share layout to come back, and name the gallery folder. The tests reuse PlayerTest's
 * open, video, id and field helpers and the local HTTP server on port 8080, granting or denying
 * storage permission through the application shadow.
 */
package com.renlerel.vidifeed;

import static com.renlerel.vidifeed.PlayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlerel.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import server.StubServer;

/** Download and share in both players. */
public class DownloadShareTest extends AppTestBase {
    /**
     * The only permission the players request here; the tests grant it or deny it on the
     * application shadow.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Reopened before every test; tests read stored paths, URLs and download flags from it to see
     * what a download left behind.
     */
    DownloadDataAdapter db;

    @Before
    public void database() throws Exception {
        // The chain creates the database before opening it, and db keeps the adapter the chain
        // returns.
        db = new DownloadDataAdapter(context).createDatabase().openDatabase();
        // FileProvider keeps its roots across tests, and each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it needs setAccessible, and get(null) reads it without
        // an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Returns the resource id the button's drawable was created from; that id shows the state:
     * btn_download with no usable stored file, btn_play once one is found.
     */
    static int image(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.download)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A download counts as finished when the share layout is visible again, because the tests show
     * it GONE while a download runs.
     */
    static void finished(final Activity a) throws Exception {
        waitFor(() -> a.findViewById(R.id.share_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * The download tests expect each saved file's parent to be exactly this folder, and expect it
     * to be absent or empty after a cancel.
     */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "VidiFeed");
    }

    /**
     * The grant is on the application shadow, so activities opened afterwards see the permission
     * as already held and start downloading without a request.
     */
    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    @Test
    public void downloadSavesFileRowAndCountThenPlays() throws Exception {
        grant();
        // For each player, a tap shows 0% with playback paused; after the finish come 100%, the
        // toast, the file, the row, the count and the play icon; a second tap then opens the file.
        for (Class<?> c : PLAYERS) {
            final int id = id(c);
            Activity a = open(c);
            // Read from the server before the tap, so both the label and the server's count can be
            // checked against count + 1 afterwards.
            final int count = video(id).getDownloads();
            String title = video(id).getTitle();
            assertEquals(R.drawable.btn_download, image(a));
            a.findViewById(R.id.download).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.share_layout).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.download_progress_layout).getVisibility());
            assertEquals("0%", text(a, R.id.progress_text));
            assertFalse(player(a).getPlayWhenReady());
            finished(a);
            assertEquals("100%", text(a, R.id.progress_text));
            assertEquals(100, ((ProgressBar) a.findViewById(R.id.download_progress)).getProgress());
            assertEquals("Video Downloaded and saved in gallery", ShadowToast.getTextOfLatestToast());
            File f = new File(db.getDownloadPath(id));
            assertEquals(folder().getAbsoluteFile(), f.getParentFile());
            // The expected name is the title with spaces turned to underscores, then eight digits,
            // an underscore, six digits and .mp4.
            assertTrue(f.getName(), f.getName().matches(title.replace(" ", "_") + "\\d{8}_\\d{6}\\.mp4"));
            // Compared with the length of the clip the server sends, so a partly written file
            // fails here.
            assertEquals(new File("stubs/server/media/clip.mp4").length(), f.length());
            assertEquals(CLIP, db.getVideoUrl(id));
            assertEquals((count + 1) + " Downloads", text(a, R.id.downloads));
            // The label is checked first; the server's own count is then awaited, because it is
            // read again over HTTP.
            waitFor(() -> video(id).getDownloads() == count + 1);
            assertEquals(R.drawable.btn_play, image(a));
            // Full and Small keep their pending-ad flag under different field names; a finished
            // download must set it in either.
            assertTrue((Boolean) field(a, c == FULL ? "adDue" : "adPending"));
            a.findViewById(R.id.download).performClick();
            // With a stored file the same button opens it and does not download again: a view
            // intent on a content URI made of the provider authority and the file name, with read
            // access granted.
            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals("content://com.renlerel.vidifeed.provider/vidifeed/" + f.getName(), play.getDataString());
            assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("video/*", play.getType());
        }
    }

    @Test
    public void storagePermissionAskedDenialOffersAgainGrantDownloads() throws Exception {
        String[] asked = {WRITE};
        for (Class<?> c : PLAYERS) {
            Activity a = open(c);
            a.findViewById(R.id.download).performClick();
            PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            assertEquals(2, r.requestCode);
            assertArrayEquals(asked, r.requestedPermissions);
            // The shadow only records the request, so each result is passed to the activity
            // directly, always with the same request code 2.
            a.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A new request object proves the dialog's positive button asked again, instead of the
            // first request still being the latest.
            assertNotSame(r, shadowOf(a).getLastRequestedPermission());
            a.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals("Video will not be downloaded", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, a.findViewById(R.id.share_layout).getVisibility());
            // The shadow's state is made to match the GRANTED result before that result is
            // delivered.
            grant();
            a.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals("Thank you for providing permission.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, a.findViewById(R.id.download_progress_layout).getVisibility());
            finished(a);
            assertEquals(R.drawable.btn_play, image(a));
            // Revoked at the end of each pass, so the next player also starts without the
            // permission and its first tap asks for it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        }
    }

    @Test
    public void cancelledOrFailedDownloadKeepsNothing() throws Exception {
        grant();
        for (Class<?> c : PLAYERS) {
            final Activity a = open(c);
            String downloads = text(a, R.id.downloads);
            a.findViewById(R.id.download).performClick();
            // Kept before the cancel, because the cancel clears downloadTask, as asserted below;
            // the kept reference lets the test wait for the task to end as cancelled.
            final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(a, "downloadTask");
            a.findViewById(R.id.cancel).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.share_layout).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.download_progress_layout).getVisibility());
            assertFalse((Boolean) field(a, "downloading"));
            assertNull(field(a, "downloadTask"));
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(task.isCancelled());
            // listFiles returns null when the folder was never made; either way a cancelled
            // download must leave no file behind.
            File[] left = folder().listFiles();
            assertTrue(left == null || left.length == 0);

            // With the server down, the next download fails. The test waits for the task field to
            // clear, then checks the retry toast and that there is no row, no count change and no
            // play icon.
            server.stop();
            a.findViewById(R.id.download).performClick();
            waitFor(() -> field(a, "downloadTask") == null);
            assertEquals("Unable to download. Please Retry", ShadowToast.getTextOfLatestToast());
            assertFalse(db.isDownloaded(id(c)));
            assertEquals(downloads, text(a, R.id.downloads));
            assertEquals(R.drawable.btn_download, image(a));
            // Restarted on the same port, so the next player's open can fetch its video again.
            server = StubServer.start(8080);
        }
    }

    /** A stored row counts only with the same URL and its file on disk; a new download updates the row. */
    @Test
    public void restoreDownloadStateComparesStoredUrl() throws Exception {
        grant();
        folder().mkdirs();
        File old = new File(folder(), "old.mp4");
        new FileOutputStream(old).close();
        VideoItem moved = video(150);
        moved.setVideoUrl("http://127.0.0.1:8080/media/old.mp4");
        // Row 150 holds a URL the server no longer gives, so Full shows download. Row 148 holds
        // the server's URL and an existing file, so Small shows play.
        db.insertDownload(moved, old.getPath());
        db.insertDownload(video(148), old.getPath());
        Activity full = open(FULL);
        assertEquals(R.drawable.btn_download, image(full));
        assertEquals(R.drawable.btn_play, image(open(SMALL)));

        full.findViewById(R.id.download).performClick();
        finished(full);
        // Exactly one row for video 150 after the download means the existing row was updated, not
        // duplicated.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(context).getReadableDatabase(), "downloads", "videoid=150"));
        assertEquals(CLIP, db.getVideoUrl(150));
        assertNotEquals(old.getPath(), db.getDownloadPath(150));
        assertEquals(R.drawable.btn_play, image(full));

        // Without the file, row 148 no longer counts even though its URL still matches, so a new
        // Small player shows download again.
        old.delete();
        assertEquals(R.drawable.btn_download, image(open(SMALL)));
    }

    /** WhatsApp and Facebook installed, Instagram not; the first share downloads the file first. */
    @Test
    public void shareSendsDownloadedFileThroughProvider() throws Exception {
        grant();
        // Started intents are checked against known activities, so share targets have to be
        // registered with the package manager below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String pkg : new String[]{"com.whatsapp", "com.facebook.katana"}) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Share");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("video/*");
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
        for (Class<?> c : PLAYERS) {
            Activity a = open(c);
            TextView downloads = a.findViewById(R.id.downloads);
            // For example, "301 Downloads" split on spaces gives "301", so "302 Downloads" is
            // expected after the download.
            String count = downloads.getText().toString().split(" ")[0];
            // No file is stored yet, so the first share starts a download, which is why the
            // progress layout appears before anything is shared.
            a.findViewById(R.id.whatsapp).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.download_progress_layout).getVisibility());
            finished(a);
            assertEquals((Integer.parseInt(count) + 1) + " Downloads", downloads.getText().toString());
            // Every share path must send this same provider URI, built from the stored file's
            // name.
            String stream = "content://com.renlerel.vidifeed.provider/vidifeed/" + new File(db.getDownloadPath(id(c))).getName();
            shared(a, "com.whatsapp", stream);
            a.findViewById(R.id.facebook).performClick();
            shared(a, "com.facebook.katana", stream);
            a.findViewById(R.id.share).performClick();
            // The generic share button targets no package, so the intent's package is null.
            shared(a, null, stream);
            a.findViewById(R.id.insta).performClick();
            // The unregistered target starts nothing and only shows a toast.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals("App is not installed", ShadowToast.getTextOfLatestToast());
            assertTrue((Boolean) field(a, c == FULL ? "adDue" : "adPending"));
        }
    }

    static void shared(Activity a, String pkg, String stream) {
        // Takes the next started intent off the shadow's queue and checks its action, target
        // package, type, stream URI and read-grant flag.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals(pkg, i.getPackage());
        assertEquals("video/*", i.getType());
        assertEquals(stream, i.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
