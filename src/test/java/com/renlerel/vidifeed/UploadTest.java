package com.renlerel.vidifeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.renlerel.model.VideoItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTestBase {

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static LoginActivity login(Intent intent, String name, String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.name)).setText(name);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    static UploadActivity upload(Intent intent, String title, Uri video) {
        UploadActivity up = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        ((EditText) up.findViewById(R.id.title)).setText(title);
        up.findViewById(R.id.pick).performClick();
        Intent pick = shadowOf(up).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        shadowOf(up).receiveResult(pick, video == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                video == null ? null : new Intent().setData(video));
        up.findViewById(R.id.upload).performClick();
        return up;
    }

    static Uri tempVideo(byte[] data) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    @Test
    public void uploadFromMenuLogsInThenHeadsLatestFeed() throws Exception {
        MainActivity main = MenuTest.openMenu();
        Intent intent = MenuTest.click(main, R.id.upload_videos);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = login(intent, "Asha", "asha@mail.example");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(App.getInstance().getPrefs().getBoolean("login", false));

        intent = MenuTest.click(main, R.id.upload_videos);
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());
        byte[] data = "small video bytes \u0000\u00ff".getBytes("ISO-8859-1");
        upload(intent, "My Clip", tempVideo(data));
        waitFor(() -> "Video uploaded".equals(toast()));

        final MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> feed.latestFragment.items.size() > 1);
        VideoItem first = (VideoItem) feed.latestFragment.items.get(1);
        assertEquals(151, first.getId());
        assertEquals("My Clip", first.getTitle());
        try (InputStream in = new URL(first.getVideoUrl()).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void loginRefusesEmptyFields() {
        SharedPreferences prefs = App.getInstance().getPrefs();
        for (String[] form : new String[][] {{"Asha", ""}, {"  ", "asha@mail.example"}}) {
            LoginActivity login = login(null, form[0], form[1]);
            assertEquals("Please enter your name and email", toast());
            assertFalse(login.isFinishing());
            assertFalse(prefs.getBoolean("login", false));
        }
    }

    @Test
    public void uploadRefusesMissingTitleOrVideoAndReportsFailure() throws Exception {
        Uri video = tempVideo(new byte[] {1, 2, 3});
        upload(null, "  ", video);
        assertEquals("Please enter a title", toast());
        upload(null, "My Clip", null);
        assertEquals("Please choose a video", toast());

        server.stop();
        upload(null, "My Clip", video);
        assertEquals("Uploading...", toast());
        waitFor(() -> "Upload failed".equals(toast()));
    }
}
