package com.renlerel.vidifeed;

import android.os.Bundle;
import android.view.Menu;

import java.util.Map;

/**
 * The videos of one category or language, paged and refreshed like the search results.
 */
public class CategoryVideoListActivity extends SearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        // The list's query is its title; putPageParams sends the id and type instead.
        query = getIntent().getStringExtra("title");
        refreshPending = true;
        loadVideos(0, Config.VIDEOS_PER_PAGE, query);
    }

    @Override
    String pagePath() {
        return "api/categoryvideos.php";
    }

    @Override
    void putPageParams(Map<String, String> params, String search) {
        params.put("id", "" + getIntent().getIntExtra("id", 0));
        params.put("type", getIntent().getStringExtra("type"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
