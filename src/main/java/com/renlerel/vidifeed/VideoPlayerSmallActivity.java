/*
 * Plays one video in a small player, lists related videos under it, and lets the user download,
 * open, share or report that video. onCreate reads the current VideoItem from App and builds the
 * views. It then posts a Volley request whose JSON reply fills videoList with videos and ad
 * entries, and starts an ExoPlayer on the video URL. Downloads run in VideoDownloadTask, which
 * copies the stream to external storage, records the path through db, and then calls
 * restoreDownloadState so isVideoDownloaded and shareVideo see the new file. The fields
 * downloading, downloadTask, localVideoPath and adPending are shared by the click handlers, the
 * task and the permission callback, and adManager.showLoadedAd is called on back or home when
 * adPending is set.
 */
package com.renlerel.vidifeed;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerel.adapter.RelatedVideosAdapter2;
import com.renlerel.model.VideoItem;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerSmallActivity extends AppCompatActivity {
    App app;
    SharedPreferences prefs;
    RecyclerView relatedVideos;
    TextView titleText, categoryText, downloadsText, reportButton;
    ImageView shareButton, downloadButton, whatsappButton, instaButton, facebookButton, cancelButton, backButton, homeButton;
    ProgressBar progressBar, bufferingProgress, downloadProgressBar;
    Button reloadButton;
    TextView progressText;
    LinearLayout shareLayout, downloadProgressLayout;
    RelativeLayout topLayout;

    /**
     * Set by share clicks, by share downloads, and by a plain download whose
     * adManager.showLoadedAd call returned false. onBackPressed and the home button read it, and
     * nothing here sets it back to false.
     */
    private boolean adPending = false;
    /**
     * True from onPreExecute until onDownloadFinished or the cancel button runs; the cancel button
     * only cancels the task while this is true.
     */
    boolean downloading;
    /**
     * Holds the running VideoDownloadTask so the cancel button can reach it; set to null when the
     * task finishes or is cancelled.
     */
    private AsyncTask<String, String, String> downloadTask;
    /**
     * Absolute path of the saved file for the current video, filled only by restoreDownloadState
     * from db; it stays null until a matching row exists.
     */
    private String localVideoPath;
    /**
     * Points at the file being written during a download, and at the saved file once
     * restoreDownloadState finds it on disk.
     */
    File videoFile;
    DownloadDataAdapter db;
    PlayerView playerView;
    SimpleExoPlayer player;
    private AdManager adManager;

    RelatedVideosAdapter2 adapter;
    /**
     * Mixed list holding VideoItem entries plus the objects from AdViewFactory.createAdView, which
     * is why the element type is Object.
     */
    ArrayList<Object> videoList = new ArrayList<>();
    /**
     * The item being played, taken from App at start; every request, download, share and report in
     * this screen reads it.
     */
    VideoItem video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App must already hold the current video; a null one is handled further down by closing
        // the screen.
        app = App.getInstance();
        prefs = app.getPrefs();
        video = app.getCurrentVideo();

        // The database is opened here, before restoreDownloadState and onDownloadFinished read or
        // write it.
        db = new DownloadDataAdapter(this);
        db.openDatabase();

        AppRater.rateAppIfNeeded(this);

        setContentView(R.layout.activity_video_player_small);

        relatedVideos = findViewById(R.id.relatedvideos);
        categoryText = findViewById(R.id.category);
        titleText = findViewById(R.id.video_title);
        downloadsText = findViewById(R.id.downloads);
        progressBar = findViewById(R.id.progress);
        reloadButton = findViewById(R.id.reload);
        shareLayout = findViewById(R.id.share_layout);
        whatsappButton = findViewById(R.id.whatsapp);
        instaButton = findViewById(R.id.insta);
        facebookButton = findViewById(R.id.facebook);
        shareButton = findViewById(R.id.share);
        reportButton = findViewById(R.id.report);
        downloadButton = findViewById(R.id.download);
        downloadProgressLayout = findViewById(R.id.download_progress_layout);
        downloadProgressBar = findViewById(R.id.download_progress);
        cancelButton = findViewById(R.id.cancel);
        progressText = findViewById(R.id.progress_text);
        playerView = findViewById(R.id.player);
        bufferingProgress = findViewById(R.id.buffering);
        topLayout = findViewById(R.id.top_layout);
        backButton = findViewById(R.id.back);
        homeButton = findViewById(R.id.home);

        // A grid with one column, so the related videos appear as a single vertical list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        relatedVideos.setLayoutManager(mLayoutManager);
        adapter = new RelatedVideosAdapter2(this, this, videoList, relatedVideos);
        relatedVideos.setAdapter(adapter);


        // This check runs before loadRelatedVideos queues its request, whose getParams reads video.
        if (video == null) {
            Toast.makeText(getApplicationContext(), "Please refresh", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The request is only queued here; its reply arrives later on the main thread and appends
        // to videoList while the rest of onCreate carries on.
        loadRelatedVideos();

        titleText.setText(video.getTitle());
        categoryText.setText(video.getCategoryName());
        // For example, 41 downloads shows "41 Downloads"; onDownloadFinished raises the count by
        // one after each successful download.
        downloadsText.setText(video.getDownloads() + " Downloads");

        // The category label opens that category's video list, passing its id, its name and the
        // type "category".
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoPlayerSmallActivity.this, CategoryVideoListActivity.class);
                intent.putExtra("id", video.getCategoryId());
                intent.putExtra("title", video.getCategoryName());
                intent.putExtra("type", "category");
                startActivity(intent);
            }
        });


        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps a reload from appending a second copy of the related list.
                videoList.clear();
                loadRelatedVideos();
            }
        });


        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission the click only asks for it;
                // onRequestPermissionsResult starts the download once it is granted.
                if (hasStoragePermission()) {
                    if (!isVideoDownloaded()) {
                        // A plain download: shareAfter is false and the share target is 0.
                        downloadTask = new VideoDownloadTask(false, 0).execute();
                    } else {
                        // A bare path has no scheme, so the file goes out as a uri, the way
                        // shareVideo sends it.
                        File media = new File(localVideoPath);
                        Uri uri = Build.VERSION.SDK_INT < 24 ? Uri.fromFile(media) : FileProvider.getUriForFile(
                                VideoPlayerSmallActivity.this, getPackageName() + ".provider", media);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                } else {
                    requestStoragePermission();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (downloading && downloadTask != null)
                        downloadTask.cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // cancel(true) means onPostExecute never runs, so onDownloadFinished cannot
                // restore this layout or clear the task. It is done here instead.
                downloading = false;
                downloadTask = null;
                shareLayout.setVisibility(View.VISIBLE);
                downloadProgressLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Runs once the views exist, so the download button can switch to the play icon when a
        // saved file for this URL is still on disk.
        restoreDownloadState();

        // All four share views use one listener; shareVideo tells them apart by view id.
        whatsappButton.setOnClickListener(shareClickListener);
        facebookButton.setOnClickListener(shareClickListener);
        instaButton.setOnClickListener(shareClickListener);
        shareButton.setOnClickListener(shareClickListener);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored "login" flag decides whether the report screen opens directly or the
                // login screen comes first under request code 6, which onActivityResult picks up.
                if (prefs.getBoolean("login", false)) {
                    Intent intent = new Intent(VideoPlayerSmallActivity.this, ReportActivity.class);
                    intent.putExtra("vid", "" + video.getId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(VideoPlayerSmallActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 6);
                }
            }
        });


        // Prepare the player with the source.
        playVideo(video.getVideoUrl());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The caller decides through the "showHome" extra whether the home button is shown.
        boolean allowHome = getIntent().getBooleanExtra("showHome", false);
        if (allowHome) {
            homeButton.setVisibility(View.VISIBLE);
        } else
            homeButton.setVisibility(View.GONE);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setResult comes before finish so RESULT_OK reaches the caller; onActivityResult
                // passes on the same RESULT_OK when one comes back to this screen.
                setResult(RESULT_OK);
                finish();
                if (adPending)
                    adManager.showLoadedAd();
            }
        });

        // adManager is created last in onCreate; showInterstitial gets both id values from
        // AdConfig as they stand.
        adManager = new AdManager(this);
        adManager.showInterstitial(AdConfig.facebookBannerId, AdConfig.admobBannerId);
    }

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the clicked view's id so shareVideo can pick the target app; adPending is set
            // even when the share has to start a download first.
            int id = view.getId();
            shareVideo(id);
            adPending = true;
        }
    };


    /**
     * Shows the spinner, hides reload, and posts the related-videos request. Both the success path
     * and the error path hide the spinner, and network errors or bad JSON bring back the reload
     * button.
     */
    void loadRelatedVideos() {
        progressBar.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.INVISIBLE);

        Log.d("app", "package=" + app.getPackageName());

        String url = app.getBaseUrl() + "api/relatedvideos.php";
        // Fully expires any cached entry for this URL, so the list is fetched from the network.
        app.getRequestQueue().getCache().invalidate(url, true);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                System.out.println(response);

                progressBar.setVisibility(View.INVISIBLE);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equals("success")) {
                        // The "videos" value is read as a string and parsed again, and a literal
                        // "null" string counts as no list. getString on a missing key throws
                        // JSONException, which lands in the catch below.
                        if (jObj.getString("videos") != null && !jObj.getString("videos").equals("null")) {
                            JSONArray data = new JSONArray(jObj.getString("videos"));

                            // Each row fills one VideoItem; a missing field throws before
                            // videoList.add, so rows parsed before it stay in the list.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject js = data.getJSONObject(i);
                                VideoItem relatedVideo = new VideoItem();

                                relatedVideo.setId(js.getInt("id"));
                                relatedVideo.setCategoryId(js.getInt("cid"));
                                relatedVideo.setLanguageId(js.getInt("language_id"));
                                relatedVideo.setDownloads(js.getInt("downloads"));
                                relatedVideo.setFullScreen(js.getInt("is_full_screen"));
                                relatedVideo.setTitle(js.getString("title"));
                                relatedVideo.setVideoUrl(js.getString("video_url"));
                                relatedVideo.setThumbnailUrl(js.getString("video_thumb"));
                                relatedVideo.setUploadedBy(js.getString("uploaded_by"));
                                relatedVideo.setUploadedByName(js.getString("uploaded_by_name"));
                                relatedVideo.setCategoryName(js.getString("cname"));
                                relatedVideo.setLanguage(js.getString("language"));

                                videoList.add(relatedVideo);
                                // An ad entry follows every video whose index is a multiple of 4:
                                // with 9 videos the ads come after indexes 0, 4 and 8, giving 12
                                // entries.
                                if (i % 4 == 0) {
                                    Log.d("video player", "ad inserted i=" + i);
                                    videoList.add(AdViewFactory.createAdView(VideoPlayerSmallActivity.this, true));
                                }
                            }
                            // The adapter is refreshed once, after all rows have been added.
                            adapter.resetLoading();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only parse errors show reload here; a status other than "success" just hides
                    // the spinner.
                    reloadButton.setVisibility(View.VISIBLE);
                }

            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("key", app.getSignatureHash());
                map.put("package", app.getPackageName());
                map.put("id", "" + video.getId());
                map.put("cid", "" + video.getCategoryId());
                map.put("lid", "" + video.getLanguageId());
                map.put("full", "" + video.getFullScreen());
                return map;
            }

            @Override
            public void addMarker(String tag) {
                super.addMarker(tag);

                if (tag.equals("network-http-complete")) {
                    //on Complete
                } else if (tag.equals("cache-hit")) {
                    //on cache hit
                }
            }

        };

        // Each attempt times out after 18000 ms, with Volley's default retry count and backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                18000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.addToRequestQueue(strReq);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6 && resultCode == RESULT_OK) {
            if (prefs.getBoolean("login", false)) {
                Intent intent = new Intent(VideoPlayerSmallActivity.this, ReportActivity.class);
                intent.putExtra("vid", "" + video.getId());
                startActivity(intent);
            }
        } else if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Checks write access to external storage, which downloadVideo needs and which
     * isVideoDownloaded also requires before it trusts a saved path.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Marshmallow no need to ask permission
            return true;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Please Provide Permission for image loading.", Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches requestStoragePermission; an empty grantResults array, as from an
        // interrupted request, falls through to the denial dialog.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Thank you for providing permission.", Toast.LENGTH_SHORT).show();

                // After the grant a plain download starts directly, even if the request came from
                // a share click. It is kept so the cancel button can stop it.
                downloadTask = new VideoDownloadTask(false, 0).execute();
            } else {
                // On denial, the dialog's positive button asks again and leads back into this
                // callback; Cancel only shows a toast.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission")
                        .setMessage("Provide Permission to download videos")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Provide Permission", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplicationContext(), "Video will not be downloaded", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        }
    }


    /**
     * Check whether the video is already downloaded and exists.
     *
     * @return True if video is already downloaded.
     */
    boolean isVideoDownloaded() {
        // Each check short-circuits to false: no permission, no path, an empty path, or a path
        // whose file is gone from storage.
        if (!hasStoragePermission()) {
            return false;
        }

        if (localVideoPath == null) {
            return false;
        }

        if (localVideoPath.equals("")) {
            return false;
        }

        return new File(localVideoPath).exists();
    }

    void restoreDownloadState() {
        // A saved file only counts if the stored URL still equals the current one in
        // getVideoUrl(). A changed URL sends the user back to downloading.
        if (db.isDownloaded(video.getId()) && db.getVideoUrl(video.getId()).equals(video.getVideoUrl())) {
            // The path is kept even when the file is missing, but then isVideoDownloaded stays
            // false and the button keeps its current icon; only a file on disk sets videoFile and
            // the play icon.
            localVideoPath = db.getDownloadPath(video.getId());
            if (isVideoDownloaded()) {
                videoFile = new File(localVideoPath);
                downloadButton.setImageResource(R.drawable.btn_play);
            }
        }
    }

    /**
     * This method is used to share the downloaded video with other social media platforms.
     *
     * @param id - platform id eg. facebook or any other social media platform.
     */
    void shareVideo(int id) {

        // A missing file starts a download that carries the same id in shareTarget and calls back
        // into shareVideo once it succeeds.
        if (isVideoDownloaded()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File media = new File(localVideoPath);
            // Below API 24 a file uri is passed. From 24 on, the file goes through the
            // FileProvider named after the package plus ".provider" with a read grant, because
            // file uris cannot be handed to other apps there.
            if (Build.VERSION.SDK_INT < 24) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(media));
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(VideoPlayerSmallActivity.this, getApplicationContext().getPackageName() + ".provider",
                        media));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            shareIntent.setType("video/*");

            // The three platform ids pin the share to one app package; the general share button
            // matches no case, so the system picks the receiving app.
            switch (id) {
                case R.id.facebook:
                    shareIntent.setPackage("com.facebook.katana");
                    break;
                case R.id.insta:
                    shareIntent.setPackage("com.instagram.android");
                    break;
                case R.id.whatsapp:
                    shareIntent.setPackage("com.whatsapp");
                    break;
            }
            // A pinned package that is not installed makes startActivity throw, which ends in the
            // "App is not installed" toast.
            try {
                startActivity(shareIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(VideoPlayerSmallActivity.this, "App is not installed", Toast.LENGTH_SHORT).show();
            }
        } else
            downloadTask = new VideoDownloadTask(true, id).execute();
    }

    /**
     * Downloads the current video on a background thread into the VidiFeed folder and shows
     * percent progress. On success it records the path in db, raises the count, reports the
     * download to the server, and shares the file if asked. shareAfter and shareTarget carry a
     * pending share through the download.
     */
    class VideoDownloadTask extends AsyncTask<String, String, String> {


        private String fileName;
        boolean failed = false;
        boolean shareAfter;
        int shareTarget;

        /**
         * Runs on the thread that creates the task, which here is the main thread in a click or a
         * callback. A plain download tries to show a loaded ad at once and defers it through
         * adPending if none was shown; a share download always defers it.
         */
        VideoDownloadTask(boolean share, int target) {
            shareAfter = share;
            shareTarget = target;

            if (!share) {
                if (!adManager.showLoadedAd()) {
                    adPending = true;
                }
            } else
                adPending = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            shareLayout.setVisibility(View.GONE);
            downloadProgressLayout.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
            progressText.setText("0%");
            // Playback pauses while the download runs; player is created by playVideo during
            // onCreate, before any download can begin.
            player.setPlayWhenReady(false);
            downloading = true;
        }

        @Override
        protected String doInBackground(String... f_url) {
            return downloadVideo(f_url);
        }

        protected String downloadVideo(String... f_url) {

            int count;
            InputStream input = null;
            OutputStream output = null;

            try {
                // This first connection only reads the content length, which is -1 when the server
                // sends none; the data comes from a second stream opened by openStream.
                URL url = new URL(video.getVideoUrl());
                URLConnection connection = url.openConnection();
                connection.connect();

                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);

                // Files go under a VidiFeed folder at the root of external storage; if the folder
                // cannot be made, FileOutputStream throws and failed is set.
                File downloadFolder = new File(
                        Environment.getExternalStorageDirectory() + "/VidiFeed");

                if (!downloadFolder.exists())
                    downloadFolder.mkdirs();

                // The extension is the text after the last dot of the URL, so a URL ending in
                // clip.mp4 gives "mp4". With no dot, lastIndexOf returns -1 and the whole URL
                // becomes the extension.
                String extension = video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf(".") + 1);
                String timestamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                // The name is the title with spaces turned to underscores, then day, month, year,
                // an underscore, hour, minute and second, then the extension; "My clip" becomes
                // My_clip, the stamp, and ".mp4".
                String name = video.getTitle().replace(" ", "_");
                String fileName = name + timestamp + "." + extension;

                videoFile = new File(
                        downloadFolder.getAbsolutePath() + "/" + fileName);

                // The resolved parent must be the download folder itself. A title or extension
                // holding "/" or "..", such as the whole-URL extension above, puts the file
                // elsewhere and is rejected with an IOException, which sets failed.
                if (!downloadFolder.getCanonicalFile().equals(videoFile.getCanonicalFile().getParentFile())) {
                    input.close();
                    throw new IOException("Invalid file name: " + fileName);
                }

                Log.e("path...", "" + videoFile.getAbsolutePath());
                // Unlike the local fileName, this field holds the full path; db stores it and a
                // cancel deletes it.
                this.fileName = downloadFolder.getAbsolutePath() + "/" + fileName;
                output = new FileOutputStream(videoFile);

                byte data[] = new byte[1024];

                long total = 0;

                // The cancel button stops the copy between chunks.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // Progress is computed before the chunk is written: 512000 of 1024000 bytes
                    // gives 50. A length of -1 gives negative values, which updateProgress drops,
                    // and a length of 0 throws ArithmeticException, which is caught as a failure.
                    int progressValue = (int) (total * 100 / lengthOfFile);
                    publishProgress("" + progressValue);

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();


                input.close();

                // A cancelled download leaves no partial file behind.
                if (isCancelled()) {
                    new File(this.fileName).delete();
                    return null;
                }

                // Scanning adds the finished file to the media store so gallery apps list it; the
                // callback only logs.
                MediaScannerConnection.scanFile(VideoPlayerSmallActivity.this,
                        new String[]{videoFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                // Any failure, including a bad name or a stream error, closes the streams and
                // only sets the flag. onDownloadFinished reports it and skips the database write.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                failed = true;
            }

            // The result is always null; onDownloadFinished relies on failed, not on the return
            // value.
            return null;
        }

        /**
         * Values at 0 or below are skipped, so the bar stays where onPreExecute set it.
         * onProgressUpdate already runs on the main thread, so runOnUiThread runs the update at
         * once.
         */
        protected void updateProgress(final String... values) {
            if (Integer.parseInt(values[0]) > 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressText.setText(values[0] + "%");
                        downloadProgressBar.setProgress(Integer.parseInt(values[0]));
                    }
                });
            }
        }


        @Override
        protected void onProgressUpdate(String... progress) {

            updateProgress(progress);
        }


        @Override
        protected void onPostExecute(String file_url) {

            onDownloadFinished(file_url);

        }

        /**
         * Runs on the main thread from onPostExecute, which a cancelled task never reaches. For
         * both outcomes it restores the share row and clears the task state.
         */
        protected void onDownloadFinished(String file_url) {

            downloading = false;
            downloadTask = null;
            downloadProgressLayout.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
            if (failed) {
                Toast.makeText(getApplicationContext(), "Unable to download. Please Retry", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Video Downloaded and saved in gallery", Toast.LENGTH_SHORT).show();
                // An existing row is updated rather than inserted again, and it gets the new full
                // path.
                if (db.isDownloaded(video.getId())) {
                    db.updateDownload(video, fileName);
                } else {
                    db.insertDownload(video, fileName);
                }
                // The local count and the server are updated together; registerDownload does not
                // wait for its reply, which is only logged.
                video.setDownloads(video.getDownloads() + 1);
                downloadsText.setText(video.getDownloads() + " Downloads");
                registerDownload(video.getId() + "");
                // The new row is read first, so the share sends this file instead of downloading again.
                restoreDownloadState();
                if (shareAfter)
                    shareVideo(shareTarget);
            }
            // Re-reads db for both outcomes; after a success it repeats the call made above.
            restoreDownloadState();
        }


    }

    /**
     * Reports one download of the given id to the server, sending the same key and package fields
     * as the related-videos request; its reply and its errors are only logged.
     */
    void registerDownload(final String videoId) {
        Log.d("app", "package=" + app.getPackageName());

        String url = app.getBaseUrl() + "api/adddownload.php";
        Log.d("fullscreen", "download url=" + url);
        app.getRequestQueue().getCache().invalidate(url, true);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                Log.d("ondownload", "response=" + response);
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("key", app.getSignatureHash());
                map.put("package", app.getPackageName());
                map.put("id", videoId);

                return map;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                18000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        app.addToRequestQueue(strReq);
    }


    /**
     * Builds a new SimpleExoPlayer and stores it in player, the field that onPause, onResume,
     * onDestroy and onPreExecute use; onCreate calls this once.
     */
    void playVideo(String url) {
        Log.d("play", "url playing=" + url);
        downloadButton.setVisibility(View.VISIBLE);
        // 1. Create a default TrackSelector
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create a default LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // 3. Create the player
        player =
                new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        // Bind the player to the view.
        playerView.setPlayer(player);
        // RESIZE_MODE_FILL stretches the video to the view's size and ignores its aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
// This is the MediaSource representing the media to be played.
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(
                buildDataSourceFactory(VideoPlayerSmallActivity.this, "Full Screen Video", bandwidthMeter),
                new DefaultExtractorsFactory()).createMediaSource(Uri.parse(url));

        // Prepare the player with the source.
        player.prepare(videoSource);
        // Start the playback.
        player.setPlayWhenReady(true);

        // The top bar follows the controller: it is shown with the playback controls and hidden
        // with them.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE)
                    topLayout.setVisibility(View.VISIBLE);
                else
                    topLayout.setVisibility(View.GONE);
            }
        });
        playerView.showController();
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The screen stays on only while playback is wanted and the player is buffering or
                // ready.
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                    playerView.setKeepScreenOn(false);
                } else {
                    playerView.setKeepScreenOn(true);
                }

                // At the end the player returns to the start of window 0 and pauses, ready to be
                // played again.
                if (playbackState == Player.STATE_ENDED) {
                    player.seekTo(0, 0L);
                    player.setPlayWhenReady(false);
                }
                // The spinner is visible only in STATE_BUFFERING.
                if (playbackState == Player.STATE_BUFFERING) {
                    bufferingProgress.setVisibility(View.VISIBLE);
                } else {
                    bufferingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Playback errors are only logged; nothing retries.
                Log.d("play", "1player error=" + error);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }
        });
    }

    /**
     * HTTP connects and reads time out after 8 * 1000 = 8000 ms, and the final true allows
     * redirects between http and https. The outer factory also serves local and content uris and
     * hands network uris to the HTTP factory.
     */
    public static DefaultDataSourceFactory buildDataSourceFactory(Context context, String userAgent,
            TransferListener bandwidthMeter) {
        DefaultHttpDataSourceFactory httpDataSourceFactory =
                new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, 8 * 1000, 8 * 1000, true);
        return new DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory);
    }


    /**
     * Pauses and mutes the player; onResume restores only the volume, so playback stays paused
     * until the user presses play.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.setVolume(0.0f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setVolume(1.0f);
        }
    }

    /**
     * The player is stopped and then released to free what it holds, since the activity is going
     * away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Any pending ad is requested before the normal back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (adPending)
            adManager.showLoadedAd();
        super.onBackPressed();
    }


}
