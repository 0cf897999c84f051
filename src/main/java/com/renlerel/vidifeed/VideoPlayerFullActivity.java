/*
 * Plays one video full screen with ExoPlayer and lets the user download it to external storage,
 * share it to other apps, report it, and browse related videos in a sliding panel. The video comes
 * from App.getInstance() at creation, and a local download table decides whether a stored file for
 * the same URL exists; when it does, the download button turns into play and sharing sends that
 * file directly. Downloads run in the inner DownloadTask, whose start, progress, cancel and finish
 * swap the share row and the progress row, record the file in the table, raise the shown count and
 * post the download to the server. Related videos come from a POST request and are mixed with ad
 * views in a two-column grid. Once a share or download has set adDue, the back and home buttons
 * show a loaded ad as the screen is left.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerel.adapter.RelatedVideosAdapter;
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
import com.google.android.gms.ads.AdView;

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

public class VideoPlayerFullActivity extends AppCompatActivity {
    /**
     * Created only in playVideo, paused and muted in onPause and released in onDestroy; the click
     * handlers and DownloadTask use it without a null check, so they rely on onCreate having run
     * playVideo.
     */
    SimpleExoPlayer player;
    PlayerView playerView;
    VideoItem video;
    ImageView homeButton, backButton, closeRelatedButton;
    LinearLayout relatedLayout;
    /**
     * Backing list of the related grid: VideoItem entries and ad views placed by
     * loadRelatedVideos. The span lookup also lets an entry be null, and a null entry takes a full
     * row.
     */
    ArrayList<Object> relatedItems = new ArrayList<>();
    RecyclerView relatedRecycler;
    RelatedVideosAdapter adapter;
    TextView titleText, categoryText, downloadsText, reportButton, showRelatedButton;
    ProgressBar progressBar, bufferingProgressBar;
    LinearLayout downloadProgressLayout;
    Button reloadButton;
    ImageView shareButton, downloadButton;
    LinearLayout shareLayout;
    ImageView whatsappButton, instaButton, facebookButton;
    ProgressBar downloadProgressBar;
    TextView progressText;
    ImageView cancelButton;
    DownloadDataAdapter database;
    App app;
    SharedPreferences prefs;
    /**
     * Path of the stored copy, read from the download table by restoreDownloadState. Null or empty
     * means no copy is known; isVideoDownloaded also checks that the file still exists.
     */
    private String downloadedPath;
    File downloadedFile;
    boolean adsEnabled = true;
    /**
     * Set when a share starts, or when a download starts and no loaded ad could be shown; the back
     * and home handlers then call adManager.showLoadedAd as the screen closes.
     */
    boolean adDue = false;
    RelativeLayout topLayout;
    /**
     * The running download, set where a task is executed and cleared in onPostExecute or by the
     * cancel button.
     */
    private AsyncTask<String, String, String> downloadTask;
    private AdManager adManager;
    /**
     * True from onPreExecute until onPostExecute or a cancel; the cancel button only cancels the
     * task while this is set.
     */
    boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The video and the open database must exist before the views are filled and
        // restoreDownloadState queries the table further down.
        app = App.getInstance();
        prefs = app.getPrefs();
        video = app.getCurrentVideo();
        database = new DownloadDataAdapter(this);
        database.openDatabase();

        setContentView(R.layout.activity_video_player_full);
        playerView = (PlayerView) findViewById(R.id.player);
        relatedRecycler = (RecyclerView) findViewById(R.id.relatedvideos);
        categoryText = (TextView) findViewById(R.id.category);
        titleText = (TextView) findViewById(R.id.video_title);
        downloadsText = (TextView) findViewById(R.id.downloads);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        reloadButton = (Button) findViewById(R.id.reload);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        whatsappButton = (ImageView) findViewById(R.id.whatsapp);
        instaButton = (ImageView) findViewById(R.id.insta);
        facebookButton = (ImageView) findViewById(R.id.facebook);
        shareButton = (ImageView) findViewById(R.id.share);
        reportButton = (TextView) findViewById(R.id.report);
        downloadButton = (ImageView) findViewById(R.id.download);
        downloadProgressLayout = (LinearLayout) findViewById(R.id.download_progress_layout);
        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        cancelButton = (ImageView) findViewById(R.id.cancel);
        progressText = (TextView) findViewById(R.id.progress_text);
        closeRelatedButton = (ImageView) findViewById(R.id.cross);
        relatedLayout = (LinearLayout) findViewById(R.id.relatedvideoslayout);
        showRelatedButton = (TextView) findViewById(R.id.show_related);
        bufferingProgressBar = (ProgressBar) findViewById(R.id.buffering);
        topLayout = (RelativeLayout)findViewById(R.id.top_layout);
        backButton = (ImageView) findViewById(R.id.back);
        homeButton = (ImageView) findViewById(R.id.home);

        // The related panel starts hidden; showRelatedButton slides it in and closeRelatedButton
        // slides it out.
        relatedLayout.setVisibility(View.GONE);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad views of either kind take both columns and videos take one, so two videos
                // share a row. With a video, a video, an ad and a video, the first row has two
                // videos, the ad gets its own row and the last video starts a new row.
                if(relatedItems.get(position) != null){
                    if(relatedItems.get(position) instanceof AdView){
                        return 2;
                    }else if(relatedItems.get(position) instanceof com.facebook.ads.AdView){
                        return 2;
                    }else{
                        return 1;
                    }
                }

                return 2;
            }
        });
        relatedRecycler.setLayoutManager(layoutManager);

        adapter = new RelatedVideosAdapter(this, this, relatedItems, relatedRecycler);
        relatedRecycler.setAdapter(adapter);

        titleText.setText(video.getTitle());
        categoryText.setText(video.getCategoryName());
        // The count shown here is raised locally in onPostExecute after each finished download.
        downloadsText.setText(video.getDownloads() + " Downloads");

        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoPlayerFullActivity.this, CategoryVideoListActivity.class);
                intent.putExtra("id", video.getCategoryId());
                intent.putExtra("title", video.getCategoryName());
                intent.putExtra("type", "category");
                startActivity(intent);
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parseResponse appends to the list, so it is cleared first or a reload would
                // repeat every entry.
                relatedItems.clear();
                loadRelatedVideos();
            }
        });

        AppRater.rateAppIfNeeded(this);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the request is made, and onRequestPermissionsResult
                // starts the download once it is granted.
                if(hasStoragePermission()){
                    if (!isVideoDownloaded()) {
                        // Starts a plain download with no share target; the DownloadTask
                        // constructor also decides here whether an ad is shown now or marked due.
                        downloadTask = new DownloadTask(false, 0).execute();
                    } else {
                        try {
                            // A bare path has no scheme, so the file goes out as a uri, the way
                            // shareVideo sends it.
                            File file = new File(downloadedPath);
                            // Below API 24 a file Uri is used; from 24 on the file goes through
                            // the FileProvider authority named after the package, matching
                            // shareVideo.
                            Uri uri = Build.VERSION.SDK_INT < 24 ? Uri.fromFile(file) : FileProvider.getUriForFile(
                                    VideoPlayerFullActivity.this, getPackageName() + ".provider", file);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setDataAndType(uri, "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "No Video Player Found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{
                    requestStoragePermission();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After cancel(true), onPostExecute does not run, so the share row and progress
                // row are swapped back and the task cleared here instead.
                try {
                    // cancel(true) interrupts the background thread; the copy loop also checks
                    // isCancelled between chunks and deletes the partial file.
                    if (downloading && downloadTask != null)
                        downloadTask.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                downloading = false;
                downloadTask = null;
                shareLayout.setVisibility(View.VISIBLE);
                downloadProgressLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Runs after the views are bound because it may swap the download button image to play.
        restoreDownloadState();

        whatsappButton.setOnClickListener(shareClickListener);
        facebookButton.setOnClickListener(shareClickListener);
        instaButton.setOnClickListener(shareClickListener);
        shareButton.setOnClickListener(shareClickListener);

        showRelatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback pauses while the panel covers the player; closing the panel does not
                // resume it.
                player.setPlayWhenReady(false);

                // The list is fetched once; later openings reuse it unless the reload button
                // cleared it.
                if (relatedItems.size() == 0) {
                    loadRelatedVideos();
                }

                relatedLayout.setVisibility(View.VISIBLE);
                // Slides the panel up from one screen height below to its place over 800 ms.
                TranslateAnimation animation = new TranslateAnimation(0, 0, app.getScreenHeight(), 0);
                animation.setDuration(800);
                relatedLayout.startAnimation(animation);
            }
        });

        closeRelatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel stays visible during the outward slide and is only hidden in
                // onAnimationEnd; hiding it here would cut the animation.
                relatedLayout.setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, app.getScreenHeight());
                animation.setDuration(800);
                relatedLayout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        relatedLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user goes to LoginActivity with request code 6; onActivityResult
                // then opens the report screen if the login preference is now set.
                if (prefs.getBoolean("login", false)) {
                    Intent intent = new Intent(VideoPlayerFullActivity.this, ReportActivity.class);
                    intent.putExtra("vid", video.getId() + "");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(VideoPlayerFullActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 6);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The caller decides through the showHome extra whether this screen offers a way straight
        // home.
        if(getIntent().getBooleanExtra("showHome", false)){
            homeButton.setVisibility(View.VISIBLE);
        }else{
            homeButton.setVisibility(View.GONE);
        }

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK tells the caller to close as well; onActivityResult here handles an OK
                // result from a child screen the same way.
                setResult(RESULT_OK);
                finish();
                // The ad is shown after finish has been requested, so it appears as the screen
                // goes away.
                if(adDue) {
                    adManager.showLoadedAd();
                }
            }
        });

        playVideo(video.getVideoUrl());

        adManager = new AdManager(this);
        // adManager is created only after playVideo, so every later use of it, by DownloadTask,
        // back and home, depends on onCreate having finished.
        adManager.showInterstitial(AdConfig.facebookBannerId, AdConfig.admobBannerId);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open related panel through the close button's animation, and only a
        // second press leaves the screen.
        if(relatedLayout.isShown()){
            closeRelatedButton.performClick();
            return;
        }
        if(adDue) {
            adManager.showLoadedAd();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(player != null){
            // Pauses and mutes; onResume only restores the volume, so playback stays paused until
            // the user resumes it.
            player.setPlayWhenReady(false);
            player.setVolume(0.0F);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(player != null) {
            player.setVolume(1.0F);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(player != null){
            // The player is stopped and released so its decoders and network loading end with the
            // activity.
            player.stop();
            player.release();
        }
    }

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Every share click marks an ad due, whether the file is already stored or must be
            // downloaded first.
            adDue = true;
            shareVideo(id);
        }
    };

    void loadRelatedVideos() {
        progressBar.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.INVISIBLE);

        Log.d("app", "package=" + app.getPackageName());

        String url = app.getBaseUrl() + "api/relatedvideos.php";
        // Volley's cached entry for this URL is marked fully expired, so the list is fetched from
        // the network each time.
        app.getRequestQueue().getCache().invalidate(url, true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                System.out.println(response);
                // The spinner hides on any response, but only a JSON error brings the reload
                // button back.
                progressBar.setVisibility(View.INVISIBLE);

                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    if (status.equals("success")) {
                        // JSONObject.getString returns the text "null" for a JSON null, which is
                        // why that string is checked too.
                        if (object.getString("videos") == null || object.getString("videos").equals("null"))
                            return;
                        JSONArray videos = new JSONArray(object.getString("videos"));
                        for (int i = 0; i < videos.length(); i++) {
                            JSONObject video = videos.getJSONObject(i);

                            VideoItem videoItem = new VideoItem();
                            videoItem.setId(video.getInt("id"));
                            videoItem.setCategoryId(video.getInt("cid"));
                            videoItem.setLanguageId(video.getInt("language_id"));
                            videoItem.setDownloads(video.getInt("downloads"));
                            videoItem.setFullScreen(video.getInt("is_full_screen"));
                            videoItem.setTitle(video.getString("title"));
                            videoItem.setVideoUrl(video.getString("video_url"));
                            videoItem.setThumbnailUrl(video.getString("video_thumb"));
                            videoItem.setUploadedBy(video.getString("uploaded_by"));
                            videoItem.setUploadedByName(video.getString("uploaded_by_name"));
                            videoItem.setCategoryName(video.getString("cname"));
                            videoItem.setLanguage(video.getString("language"));
                            relatedItems.add(videoItem);

                            // An ad view follows the video at index 1 and then every fifth index.
                            // With 12 videos, ads follow indices 1, 5 and 10, giving 15 entries.
                            if(i == 1 || (i > 0 && i % 5 == 0)){
                                Log.d("video player", "ad inserted i=" + i);
                                relatedItems.add(AdViewFactory.createAdView(VideoPlayerFullActivity.this, false));
                            }
                        }


                        // The adapter is told loading has finished before the data change is
                        // announced.
                        adapter.finishLoading();
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply or a missing field stops parsing; the videos added before
                    // the error stay in the list.
                    reloadButton.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The request carries the app signature hash and package name, plus the current
                // video's id, category, language and full-screen flag, which the server uses to
                // pick the related items.
                params.put("key", app.getSignatureHash());
                params.put("package", app.getPackageName());
                params.put("id", video.getId() + "");
                params.put("cid", video.getCategoryId() + "");
                params.put("lid", video.getLanguageId() + "");
                params.put("full", video.getFullScreen() + "");
                return params;
            }

            @Override
            public void addMarker(String tag) {
                super.addMarker(tag);
                if (tag.equals("network-http-complete")) {

                } else if(tag.equals("cache-hit")) {

                }
            }
        };
        // Each attempt may take up to 18000 ms before timing out, with Volley's default retry
        // count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(
                18000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.addToRequestQueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 6 is the login started by the report button; it never ends this screen.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            if (prefs.getBoolean("login", false)) {
                Intent intent = new Intent(VideoPlayerFullActivity.this, ReportActivity.class);
                intent.putExtra("vid", video.getId() + "");
                startActivity(intent);
            }

            return;
        }
        // Any other OK result from a child screen is passed up and this screen closes too.
        if(resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    private boolean hasStoragePermission() {
        // Before API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    private void requestStoragePermission() {
        // Both branches make the same request with code 2; the rationale branch shows a toast
        // first.
        if (shouldShowRequestPermissionRationale(Manifest.permission
                .WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Please Provide Permission for image loading."
                    , Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},
                    2);
        } else {
            requestPermissions(new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Thank you for providing " +
                        "permission.", Toast.LENGTH_SHORT).show();
                // A grant starts the download right away without a share target, so the user does
                // not have to tap again.
                downloadTask = new DownloadTask(false, 0).execute();
            } else {
                // A denial offers to ask again or to give up, and giving up only shows a toast.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("Permission")
                        .setMessage("Provide Permission to download videos")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Provide Permission", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                requestStoragePermission();
                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(getApplicationContext(),
                                        "Video will not be downloaded",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }).show();
            }
        }
    }

    boolean isVideoDownloaded() {

        // Without permission a stored path is treated as absent, so sharing and playing fall back
        // to downloading.
        if(!hasStoragePermission())
            return false;

        if (downloadedPath == null)
            return false;
        if (downloadedPath.equals(""))
            return false;

        File file = new File(downloadedPath);
        return file.exists();
    }

    void restoreDownloadState() {
        // A table record is used only when its URL matches the current video's URL; a record for a
        // different URL leaves the download button as it is.
        if (database.isDownloaded(video.getId()) && (database.getVideoUrl(video.getId()).equals(video.getVideoUrl()))) {
            downloadedPath = database.getDownloadPath(video.getId());
            // downloadedPath is kept even when the file is missing, but isVideoDownloaded keeps
            // returning false, so the button stays a download button.
            if (isVideoDownloaded()) {
                downloadedFile = new File(downloadedPath);
                downloadButton.setImageResource(R.drawable.btn_play);
            }
        }
    }

    void shareVideo(int which) {

        if (isVideoDownloaded()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK makes the chosen app open in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            File shareFile = new File(downloadedPath);

            // Below API 24 a file Uri is shared; from 24 on a FileProvider content Uri is sent
            // with read permission granted to the receiving app.
            if (Build.VERSION.SDK_INT < 24) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", shareFile));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }


            intent.setType("video/*");

            switch (which) {
                case R.id.facebook:
                    intent.setPackage("com.facebook.katana");
                    break;
                case R.id.insta:
                    intent.setPackage("com.instagram.android");
                    break;
                case R.id.whatsapp:
                    intent.setPackage("com.whatsapp");
                    break;
            }

            try {
                // With a pinned package that is not installed, startActivity throws and the toast
                // tells the user.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "App is not installed", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With no stored copy, the video is downloaded first and onPostExecute shares it to
            // the same target.
            downloadTask = new DownloadTask(true, which).execute();
        }
    }

    void registerDownload(final String videoId) {
        Log.d("app", "package=" + app.getPackageName());

        final String url = app.getBaseUrl() + "api/adddownload.php";
        Log.d("fullscreen", "download url=" + url);
        // The cached entry is expired so the download is sent to the server rather than answered
        // from cache.
        app.getRequestQueue().getCache().invalidate(url, true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                // The server's reply is only logged; the shown count was already raised locally.
                Log.d("ondownload", "response=" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("key", app.getSignatureHash());
                params.put("package", app.getPackageName());
                params.put("id", videoId);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                18000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.addToRequestQueue(request);
    }

    void playVideo(final String url) {
        Log.d("play", "url playing=" + url);

        downloadButton.setVisibility(View.VISIBLE);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // Adaptive track selection with the default load control; one player is built per call,
        // and playVideo runs once in onCreate.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();

        playerView.setPlayer(player);
        // RESIZE_MODE_FILL stretches the video to the whole view and ignores its aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // A progressive source reads the URL as a single file, with no adaptive streaming; the
        // bandwidth meter listens to its transfers.
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(
                createDataSourceFactory(this, "Full Screen Video", bandwidthMeter),
                extractorsFactory).createMediaSource(Uri.parse(url));

        player.prepare(videoSource);
        player.setPlayWhenReady(true);

        // The top bar with back, home and title appears and hides together with the playback
        // controls.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if(visibility == View.VISIBLE){
                    topLayout.setVisibility(View.VISIBLE);
                }else{
                    topLayout.setVisibility(View.GONE);
                }
            }
        });

        // The controls are shown at start, which also shows the top bar through the listener
        // above.
        playerView.showController();

        player.addListener(new Player.EventListener() {
            @Override

            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // keep the screen on unless idle, ended or paused
                if ((playbackState != Player.STATE_IDLE) && (playbackState != Player.STATE_ENDED) && playWhenReady) {
                    playerView.setKeepScreenOn(true);
                } else {
                    playerView.setKeepScreenOn(false);
                }
                // ended: rewind to the start and pause
                if(playbackState == Player.STATE_ENDED){
                    player.seekTo(0, 0L);
                    player.setPlayWhenReady(false);
                }
                // The spinner is visible only while buffering and hidden in every other state.
                if(playbackState == Player.STATE_BUFFERING){
                    bufferingProgressBar.setVisibility(View.VISIBLE);
                }else{
                    bufferingProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Playback errors are only logged; the screen shows no message.
                Log.d("play", "1player error=" + error);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }
        });
    }

    public static DefaultDataSourceFactory createDataSourceFactory(Context context, String userAgent,
            TransferListener listener) {
        // Connect and read timeouts are 8000 ms each, and true allows redirects between HTTP and
        // HTTPS.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, listener, 8000, 8000, true);
        return new DefaultDataSourceFactory(context, listener, httpDataSourceFactory);
    }

    class DownloadTask extends AsyncTask<String, String, String> {

        private String fileName;
        boolean share = false, failed = false;
        int shareTarget;

        /**
         * The constructor runs on the UI thread when the task is created. A plain download tries
         * to show a loaded ad right away and marks one due if none was shown; a share always marks
         * one due.
         */
        DownloadTask(boolean share, int shareTarget) {
            this.share = share;
            this.shareTarget = shareTarget;

            if(!share){
                if (!adManager.showLoadedAd()) {
                    adDue = true;
                }
            }else{
                adDue = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The share row is swapped for the progress row, and the two are swapped back in
            // onPostExecute or by the cancel button.
            shareLayout.setVisibility(View.GONE);
            downloadProgressLayout.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
            progressText.setText("0" + "%");
            // Playback pauses so the stream and the download do not compete.
            player.setPlayWhenReady(false);
            downloading = true;
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                // The length comes from the first connection, and the bytes are read through a
                // second stream opened by url.openStream.
                URL url = new URL(video.getVideoUrl());
                URLConnection connection = url.openConnection();
                connection.connect();

                // getContentLength returns -1 when the server sends no length.
                int lengthOfFile = connection.getContentLength();

                input = new BufferedInputStream(url.openStream(), 8192);

                // Files go into a VidiFeed folder at the root of external storage, created on
                // first use.
                File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/VidiFeed");
                if (!downloadFolder.exists()) {
                    downloadFolder.mkdirs();
                }

                // The extension is whatever follows the last dot of the URL, so a URL ending in
                // clip.mp4 gives "mp4".
                String extension = video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf(".") + 1);

                String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                // Spaces in the title become underscores and the timestamp follows directly, so
                // "My Clip" with a URL ending in .mp4 gives "My_Clip" followed by the timestamp
                // and ".mp4". toFileName then replaces any slash or backslash.
                String videoFileName = toFileName(video.getTitle().replace(" ", "_") + timeStamp + "." + extension);

                downloadedFile = new File(downloadFolder.getAbsolutePath() + "/" + videoFileName);
                // The canonical path must stay inside the download folder; a name like "../x" is
                // rejected, and the thrown IOException is caught below and marks the download
                // failed.
                if (!downloadedFile.getCanonicalPath().startsWith(downloadFolder.getCanonicalPath() + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name: " + videoFileName);
                }
                Log.e("path...", "" + downloadedFile.getAbsolutePath());

                // fileName is the path stored in the download table and deleted when the download
                // is cancelled.
                fileName = downloadFolder.getAbsolutePath() + "/" + videoFileName;

                output = new FileOutputStream(downloadedFile);

                byte data[] = new byte[1024];

                long total = 0;

                // The cancel button stops the copy between chunks.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // The percentage is computed from the bytes written so far; with 524288 of
                    // 2097152 bytes read it is 524288 * 100 / 2097152 = 25.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();

                // A cancelled download leaves no partial file behind.
                if (isCancelled()) {
                    // The partial file is removed and null returned; AsyncTask does not call
                    // onPostExecute for a cancelled task.
                    new File(fileName).delete();
                    return null;
                }

                // The media scanner adds the finished file to the media store so it shows in the
                // gallery.
                MediaScannerConnection.scanFile(VideoPlayerFullActivity.this,
                        new String[]{downloadedFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                // Any error is only flagged here, once the streams are closed. onPostExecute reads
                // the flag on the UI thread and shows the retry toast.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // failed is set only after the streams are closed; no table entry is written for a
                // failed download.
                failed = true;
            }
            return null;
        }

        private String toFileName(String name) {
            // Only path separators are replaced, so the title cannot add folders to the path.
            return name.replace('/', '_').replace('\\', '_');
        }

        protected void onProgressUpdate(final String... progress) {
            // Non-positive percentages are skipped, which covers the rounding to 0 on early chunks
            // and the negative values an unknown length of -1 produces.
            if (Integer.parseInt(progress[0]) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(progress[0] + "%");
                        downloadProgressBar.setProgress(Integer.parseInt(progress[0]));
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Both rows are reset first, so success and failure leave the same layout.
            downloading = false;
            downloadTask = null;
            downloadProgressLayout.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.VISIBLE);

            if (failed) {
                Toast.makeText(getApplicationContext(), "Unable to download. Please Retry", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Video Downloaded and saved in gallery", Toast.LENGTH_SHORT).show();

                // A video downloaded before gets its row updated with the new path instead of a
                // second row.
                if (database.isDownloaded(video.getId())) {
                    database.updateDownload(video, fileName);
                } else {
                    database.insertDownload(video, fileName);
                }

                // The count is raised on screen at once, and registerDownload reports the download
                // to the server.
                video.setDownloads(video.getDownloads() + 1);
                downloadsText.setText(video.getDownloads() + " Downloads");
                registerDownload(video.getId() + "");

                // The new row is read first, so the share sends this file instead of downloading again.
                restoreDownloadState();
                if (share) {
                    shareVideo(shareTarget);
                }
            }
            // Runs again after both success and failure; after a failure the table is unchanged,
            // so the button keeps its earlier state.
            restoreDownloadState();
        }
    }
}
