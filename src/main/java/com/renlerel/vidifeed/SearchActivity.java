/*
 * Runs a keyword search against the backend and shows the results as a paged, single-column feed.
 * Submitting a query or pulling to refresh sets refreshPending, resets offset and loads page zero
 * through loadVideos. The adapter's load-more callback then asks for further pages from offset
 * until endReached is set. Each page is parsed into VideoItem objects, with an ad view after every
 * third video. A trailing null marks that more can be loaded. The fields items, offset,
 * endReached, refreshPending and fromCache are shared between the UI callbacks and the request
 * listeners.
 */
package com.renlerel.vidifeed;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerel.adapter.VideoFeedAdapter;
import com.renlerel.model.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Holds VideoItem entries, ad views from AdViewFactory and, while more pages may exist, one
     * trailing null that parseResponse removes before appending the next page. The adapter is
     * given this list, so each change here is followed by notifyDataSetChanged.
     */
    ArrayList<Object> items = new ArrayList<>();
    RecyclerView videoList;
    private VideoFeedAdapter videoAdapter;
    App app;
    Handler handler;
    /**
     * Set before any page-zero load. The next successful response clears the list, so old results
     * stay visible until new ones arrive. A failed request clears the flag and keeps them.
     */
    boolean refreshPending = false;
    /**
     * Set when a page returns a video count different from the limit requested. Load-more then
     * does nothing until a page-zero success clears it.
     */
    boolean endReached =false;
    /**
     * Count of videos received so far, used as the start of the next page. Ads and the null row
     * are not counted. If a page holds 10 videos, the second request asks for start=10 even though
     * the list then holds 15 entries (10 videos, 4 ads, 1 null).
     */
    int offset = 0;
    private Menu menu;
    private SwipeRefreshLayout swipeRefreshLayout;
    FloatingActionButton scrollToTopButton;
    private SharedPreferences preferences;
    /**
     * Set from Volley's request markers in addMarker and read in parseResponse to decide whether
     * to stop the refresh spinner.
     */
    private boolean fromCache;
    /**
     * Last accepted query exactly as typed, untrimmed; null until the first accepted submit.
     */
    String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        scrollToTopButton = (FloatingActionButton)findViewById(R.id.movetotop);
        scrollToTopButton.setVisibility(View.VISIBLE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // query is null until a search has been submitted, and there is nothing to
                // refresh yet.
                if (query == null) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // offset is reset here as well, so if this refresh fails the error listener
                // recounts it from the items that were kept.
                refreshPending = true;
                offset = 0;
                loadVideos(0, Config.VIDEOS_PER_PAGE,query);
            }
        });
        app = App.getInstance();
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Search");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoList = (RecyclerView)findViewById(R.id.list);
        // A grid with one column, so items stack as a vertical list.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        videoList.setLayoutManager(layoutManager);

        videoAdapter = new VideoFeedAdapter(this, items, videoList);
        videoList.setAdapter(videoAdapter);

        // SNAP_TO_START makes the scroll end with position 0 aligned to the top edge, not just
        // brought into view.
        final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smoothScroller.setTargetPosition(0);
                layoutManager.startSmoothScroll(smoothScroller);
            }
        });
        scrollToTopButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorAccent));
        handler = new Handler();

        videoAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging goes on only after a first page has advanced offset. While offset is 0,
                // the page-zero load from submit or refresh is the only request.
                if(endReached) return;
                Log.d("latest", "start="+offset);
                if(offset>0){
                    loadVideos(offset, Config.VIDEOS_PER_PAGE,query);
                }
            }
        });
    }

    /**
     * Posts one page request for search beginning at start. The response listener appends to items
     * or replaces them. The error listener stops the spinner and, after a failed page zero,
     * restores offset.
     */
    void loadVideos(final int start, final int limit, final String search){
        Log.d("Latest", "start="+start+" limit="+limit);
        // The spinner is shown for every load, load-more pages included.
        swipeRefreshLayout.setRefreshing(true);
        // A first page replaces the list, so pages still on their way for the old list are dropped.
        if (start == 0)
            app.getRequestQueue().cancelAll(this);
        Log.d("app", "package="+app.getPackageName());
        String url= app.getBaseUrl()+pagePath();
        // Fully expires any cache entry stored under this URL so the data is fetched again.
        app.getRequestQueue().getCache().invalidate(url, true);
        StringRequest request = new StringRequest(Request.Method.POST,
                url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }
                    public void parseResponse(String response) {
                        System.out.println(response);
                        // The spinner is stopped here only when addMarker recorded a network
                        // response.
                        if(!fromCache) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            // A status other than success changes nothing: items, offset and
                            // refreshPending stay as they were.
                            if(jsonObject.getString("status").equals("success")){
                                // endReached is cleared too, so a new query can page again after
                                // the previous one reached its end.
                                if (refreshPending) {
                                    items.clear();
                                    refreshPending = false;
                                    endReached =false;
                                }
                                // The server reports no further results with a videos value of
                                // null or the text null. If the list ends in the loading row, that
                                // row is removed quietly. Otherwise, for example when the list was
                                // just cleared by a refresh, a toast reports no results.
                                if(jsonObject.getString("videos")==null || jsonObject.getString("videos").equals("null")){
                                    if(items.size() >0 && items.get(items.size()-1 )==null ){
                                        items.remove(items.size()-1);
                                    }else {
                                        Toast.makeText(SearchActivity.this, "No Video Found", Toast.LENGTH_SHORT).show();
                                    }
                                    videoAdapter.notifyDataSetChanged();
                                    return;
                                }
                                else {
                                    // The loading row is dropped before appending so that it stays
                                    // last.
                                    if(items.size()>0 && items.get(items.size()-1) == null) {
                                        items.remove(items.size() - 1);
                                    }
                                }
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("videos"));
                                // A short page marks the end. With limit 10, a page of 7 videos
                                // sets endReached, and no loading row is added after it.
                                if(jsonArray.length()!=limit){
                                    endReached =true;
                                }
                                // Set the length for the next load more
                                offset += jsonArray.length();
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObjectVideo = jsonArray.getJSONObject(i);

                                    VideoItem video = new VideoItem();
                                    video.setId(jsonObjectVideo.getInt("id"));
                                    video.setCategoryId(jsonObjectVideo.getInt("cid"));
                                    video.setLanguageId(jsonObjectVideo.getInt("language_id"));
                                    video.setDownloads(jsonObjectVideo.getInt("downloads"));
                                    video.setFullScreen(jsonObjectVideo.getInt("is_full_screen"));
                                    video.setTitle(jsonObjectVideo.getString("title"));
                                    video.setVideoUrl(jsonObjectVideo.getString("video_url"));
                                    video.setThumbnailUrl(jsonObjectVideo.getString("video_thumb"));
                                    video.setUploadedBy(jsonObjectVideo.getString("uploaded_by"));
                                    video.setUploadedByName(jsonObjectVideo.getString("uploaded_by_name"));
                                    video.setCategoryName(jsonObjectVideo.getString("cname"));
                                    video.setLanguage(jsonObjectVideo.getString("language"));

                                    items.add(video);
                                    // i%3==0 puts an ad after videos 0, 3, 6 and 9, so a page of
                                    // 10 videos adds 4 ads. Ads do not count toward offset.
                                    if(i%3==0) {
                                        Log.d("video player", "ad inserted i=" + i);
                                        items.add(AdViewFactory.createAdView(SearchActivity.this, false));
                                    }
                                }
                                // finishLoading is reported to the adapter only after the new rows
                                // and the loading row are in place.
                                if(!endReached) {
                                    items.add(null);
                                }
                                videoAdapter.finishLoading();
                                videoAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                // A failed first page keeps the old results, so paging goes on after them.
                if (refreshPending) {
                    refreshPending = false;
                    // Example: a kept list of 20 videos and 8 ads gives offset 20, since only
                    // VideoItem entries are counted.
                    for (Object item : items)
                        if (item instanceof VideoItem) offset++;
                    videoAdapter.finishLoading();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", app.getSignatureHash());
                params.put("package", app.getPackageName());
                params.put("id", "16842960");
                params.put("start",""+start);
                params.put("limit", ""+limit);
                putPageParams(params, search);
                return params;
            }
            @Override
            public void addMarker(String tag) {
                super.addMarker(tag);
                if(tag.equals("network-http-complete")){
                    fromCache = false;
                }
                if(tag.equals("cache-hit")){
                    fromCache = true;
                }
            }
        };
        // Sets an 18-second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(18000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets a later page-zero load cancel this request through cancelAll(this).
        request.setTag(this);
        app.addToRequestQueue(request);
    }

    /**
     * Path appended to App's base URL. Together with putPageParams, it holds the only request
     * details specific to searching.
     */
    String pagePath() {
        return "api/search.php";
    }

    void putPageParams(Map<String, String> params, String search) {
        // String concatenation turns a null search into the text null.
        params.put("search", ""+search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        this.menu = menu;

        // Below API 11 the search view is not set up, so no query can be submitted from the menu.
        if(Build.VERSION.SDK_INT>=11)
        {
            SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView
                    = (SearchView)menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // The search view is expanded at once so the field is ready for typing when the screen
            // opens.
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Queries shorter than 3 characters after trimming are refused. Returning true
                    // marks the submit as handled so nothing else acts on it.
                    if(query.trim().length()<3){
                        Toast.makeText(getApplicationContext(), "Please enter some keyword of atleast 3 characters", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    refreshPending = true;
                    // The untrimmed text is stored and sent. "  abc " passes the length check and
                    // reaches the server with its spaces.
                    SearchActivity.this.query = query;
                    offset = 0;
                    loadVideos(0, Config.VIDEOS_PER_PAGE,query);
                    // Returning false lets the SearchView also carry out its default submit
                    // action.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
        }

        return true;
    }
}
