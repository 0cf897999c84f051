package com.renlerel.vidifeed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void rateAppIfNeeded(final Activity activity) {
        final SharedPreferences prefs = App.getInstance().getPrefs();
        if (prefs.getBoolean("dontshowagain", false))
            return;
        int count = prefs.getInt("launch_count", 0) + 1;
        prefs.edit().putInt("launch_count", count).commit();
        if (count < LAUNCHES_UNTIL_PROMPT)
            return;

        new AlertDialog.Builder(activity)
                .setTitle("Rate VidiFeed")
                .setMessage("If you enjoy VidiFeed, please take a moment to rate it.")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("launch_count", 0).commit();
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
