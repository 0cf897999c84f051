/*
 * Shows the launch animations, stores the screen size and version code in App, copies two
 * notification settings from OneSignal tags into preferences, and prepares the local database
 * before opening MainActivity. PreloadTask runs DownloadDataAdapter.createDatabase off the main
 * thread. It is started once at launch and again when the cycle image's slide ends. A run opens
 * MainActivity only if it completes after animationDone is set, so the splash stays up at least
 * for the 4-second slide.
 */
package com.renlerel.vidifeed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.onesignal.OneSignal;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    ImageView logoImage;
    ImageView borderImage;
    ImageView bestVideoImage;
    ImageView cycleImage;
    App app;
    SharedPreferences preferences;
    /**
     * Written in the animation listener and read in PreloadTask.onPostExecute, both on the main
     * thread.
     */
    boolean animationDone = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);



        logoImage = (ImageView)findViewById(R.id.vidifeed);
        borderImage = (ImageView)findViewById(R.id.border);
        bestVideoImage = (ImageView)findViewById(R.id.best_video);
        cycleImage = (ImageView)findViewById(R.id.cycle);
        app = App.getInstance();

        preferences = app.getPrefs();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen height and width are stored through these setters. getScreenWidth() is read back
        // below as the end X of the cycle animation.
        app.setScreenHeight(metrics.heightPixels);
        app.setScreenWidth(metrics.widthPixels);

        Animation animation = new ScaleAnimation(-10, 0, -10, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);

        // Add the ScaleAnimation object to the AnimationSet object
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.addAnimation(animation);

        logoImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.popup));

        bestVideoImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.moveup));


        // Posting delays the start until the view has been laid out, so getWidth returns its
        // measured width instead of 0. With a width of 200 on a 1080-pixel screen, the image moves
        // from 200 pixels left of its laid-out position to 1080 pixels right of it.
        cycleImage.post(new Runnable() {
            @Override
            public void run() {
                int width = cycleImage.getWidth();
                TranslateAnimation animationX = new TranslateAnimation(-width, app.getScreenWidth(), 0, 0);
                animationX.setDuration(4000);
                cycleImage.startAnimation(animationX);
                animationX.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // No fill-after is set, so the view would jump back to its laid-out place
                        // when the animation ends; hiding it avoids that.
                        cycleImage.setVisibility(View.GONE);
                        animationDone = true;

                        // This run starts after animationDone is true, so its completion opens
                        // MainActivity even if the first run already finished and did nothing.
                        SplashActivity.PreloadTask preloadTask = new PreloadTask();
                        preloadTask.execute();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        // Started at once so database setup overlaps the animations. If it ends before the slide
        // does, its openMain does nothing.
        PreloadTask preloadTask = new PreloadTask();
        preloadTask.execute();



        // Tags arrive asynchronously. A missing tag defaults to enabled, and commit writes both
        // flags synchronously.
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject jsonObject) {
                if(jsonObject!=null){
                    try{
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("daily_noti", jsonObject.optBoolean("daily_noti", true));
                        editor.putBoolean("festival_noti", jsonObject.optBoolean("festival_noti", true));
                        editor.commit();
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version code is stored through setVersionCode. If the package lookup fails,
            // nothing is stored.
            app.setVersionCode(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates the database in the background, then tries to leave the splash back on the main
     * thread.
     */
    class PreloadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute (){
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void ... params) {
            return loadData(params);
        }
        /**
         * Called from doInBackground, so createDatabase runs off the main thread. Each run of the
         * task calls it once, which makes two calls per launch.
         */
        protected Void loadData(final Void ... params) {
            new DownloadDataAdapter(SplashActivity.this).createDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            openMain(result);
        }
        /**
         * Called from onPostExecute on the main thread, the same thread on which the animation
         * listener sets animationDone.
         */
        protected void openMain(final Void result) {
            super.onPostExecute(result);
            // Only leave the splash once the cycle animation has finished
            if(animationDone) {
                final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        }
    }
}
