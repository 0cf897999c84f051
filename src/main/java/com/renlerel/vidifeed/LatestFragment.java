/*
 * Shows a pull-to-refresh feed of videos fetched from the server's latest endpoint, one per row,
 * loading more pages as the user scrolls. The items list is shared with the adapter and mixes a
 * banner, video rows, ad views and a trailing null that marks the load-more row. Each page request
 * posts start and limit; the response handler appends videos, advances offset and sets endReached
 * when a page comes back short. Pull-to-refresh and setCategory restart from offset 0 and set
 * refreshing, so the next successful response replaces the list. onCreateView must have run before
 * loadVideos or setCategory, since both use views it creates.
 */
package com.renlerel.vidifeed;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.renlerel.adapter.VideoFeedAdapter;
import com.renlerel.model.BannerItem;
import com.renlerel.model.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestFragment extends Fragment {
	
	/**
	* The fragment's RecyclerView.
	*/
	private RecyclerView recyclerView;
	
	private int page = 1;
	
	/**
	 * Passed to the adapter by reference, so every change here must be followed by
	 * notifyDataSetChanged to be drawn.
	 */
	ArrayList<Object> items = new ArrayList<Object>();
	
	/**
	 * When true, the next successful response clears the list before appending, so old rows stay
	 * visible until new data arrives.
	 */
	boolean refreshing = false;
	
	/**
	 * Set when a page returns fewer videos than requested; load-more requests are then ignored
	 * until a refresh or category change resets it.
	 */
	boolean endReached = false;
	
	App app;
	
	/**
	 * Counts videos received, not list rows: banner and ad rows are not included. With a page size
	 * of 10, after two full pages offset is 20 and the next request starts there.
	 */
	int offset = 0;
	
	/**
	 * Sent to the server as the "type" parameter; changed only through setCategory.
	 */
	int category = 0;
	
	FloatingActionButton fab;
	
	private VideoFeedAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = App.getInstance();
		
	}
	
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Set by the request's addMarker override: true on a cache hit, false once the network
	 * response completes.
	 */
	private boolean fromCache;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_item_list, container, false);
		
		app = App.getInstance();
		
		fab = view.findViewById(R.id.movetotop);
		fab.setVisibility(View.VISIBLE);
		
		swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The flag makes the next successful response replace the list rather than append
				// to it.
				refreshing = true;
				offset = 0;
				loadVideos(0, Config.VIDEOS_PER_PAGE);
			}
		});
		
		
		// Scrolls so the target item lands at the top of the screen; used by the move-to-top
		// button.
		final RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
		
		final GridLayoutManager layoutManager;
		
		// Set the adapter
		recyclerView = view.findViewById(R.id.list);
		
		// A span count of 1 makes the grid a single column.
		layoutManager = new GridLayoutManager(getActivity(), 1);
		
		recyclerView.setLayoutManager(layoutManager);
		
		recyclerView.setHasFixedSize(false);
		
		adapter = new VideoFeedAdapter(getActivity(), items, recyclerView);
		
		recyclerView.setAdapter(adapter);
		
		adapter.setLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				
				if(endReached)
					return;
				
				Log.d("latest", "start="+offset);
				
				int limit = Config.VIDEOS_PER_PAGE;
				// Starting at offset asks for the videos after those already shown.
				int start = offset;

				loadVideos(start, limit);
			}
		});
		
		fab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				scroller.setTargetPosition(0);
				layoutManager.startSmoothScroll(scroller);
				
			}
		});
		
		return view;
	}
	
	void loadVideos(int start, int limit){
		
		Log.d("Latest","start="+start+" limit="+limit);
		
		swipeRefresh.setRefreshing(true);
		
		Log.d("app","package="+app.getPackageName());
		
		String url = app.getBaseUrl() + "api/latest.php";
		
		//invalidate cache
		app.getRequestQueue().getCache().invalidate(url, true);
		
		StringRequest strReq = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() { 
			
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			
			public void handleResponse(String response) {
				
				System.out.println(response);
				
				swipeRefresh.setRefreshing(false);
				
				try {
					JSONObject obj = new JSONObject(response);
					// Any other status leaves the list unchanged; the spinner has already been
					// stopped.
					if(obj.getString("status").equals("success")){
					
						// Clearing here, not when the refresh starts, keeps the old list on screen
						// if the request fails.
						if(refreshing){
							items.clear();
							refreshing = false;
							endReached = false;
						}
						
						String ad_link = obj.optString("ad_link","");
						String ad_image = obj.optString("ad_image","");
						
						if(!ad_image.isEmpty() && !ad_link.isEmpty()){
							// The banner is added only into an empty list, so it appears at
							// position 0 on the first page or after a refresh.
							if(items.size() == 0){
								BannerItem bitem = new BannerItem();
								bitem.setImageUrl(ad_image);
								bitem.setLink(ad_link);
								items.add(bitem);					
							}
						}						
						
						// A "null" videos value means no more videos: the load-more row is dropped
						// and the list redrawn.
						if(obj.getString("videos")==null || obj.getString("videos").equals("null")){
							
							if(items.size() > 0 && items.get(items.size()-1) == null){
								items.remove(items.size()-1);
							}
							
							adapter.notifyDataSetChanged();
							return;
						}						
						
						//remove the load more show
						if(items.size() > 0 && items.get(items.size()-1) == null){
							// The marker must go before new rows are appended so that it stays
							// last.
							items.remove(items.size()-1);
						}
						
						JSONArray videos = new JSONArray(obj.getString("videos"));
						
						//check finished
						if(videos.length() != limit){
							// A short page ends paging. With limit 10, a page of 7 sets this; a
							// page of exactly 10 allows another request, whose result decides.
							endReached = true;
						}
						
						// Only videos advance the offset, so ad rows added below do not shift the
						// next start.
						offset += videos.length();

						for(int i = 0;i<videos.length();i++){
							
							JSONObject videoObj = videos.getJSONObject(i);
							VideoItem item = new VideoItem();
							item.setId(videoObj.getInt("id"));
							item.setCategoryId(videoObj.getInt("cid"));
							item.setLanguageId(videoObj.getInt("language_id"));
							item.setDownloads(videoObj.getInt("downloads"));							
							item.setFullScreen(videoObj.getInt("is_full_screen"));
							item.setTitle(videoObj.getString("title"));
							item.setVideoUrl(videoObj.getString("video_url"));
							item.setThumbnailUrl(videoObj.getString("video_thumb"));
							item.setUploadedBy(videoObj.getString("uploaded_by"));
							item.setUploadedByName(videoObj.getString("uploaded_by_name"));
							item.setCategoryName(videoObj.getString("cname"));
							item.setLanguage(videoObj.getString("language"));
							
							items.add(item);
							
							// an ad after every fifth video
							if((i+1)%5 == 0 && getActivity()!=null){
								items.add(AdViewFactory.createAdView(getActivity(), false));
							}							
						}
						
						// null marks the load-more row
						if(!endReached)
							items.add(null);
						
						adapter.finishLoading();
						adapter.notifyDataSetChanged();												
					}
					
				}
				catch (JSONException e) {
					// Items appended before the failing entry stay in the list.
					e.printStackTrace();
					swipeRefresh.setRefreshing(false);
				}
			}
		}, new Response.ErrorListener() { 
			@Override
			public void onErrorResponse(VolleyError error) {

				error.printStackTrace();
				
				// refreshing is left as it was, so a later successful response still replaces the
				// list.
				swipeRefresh.setRefreshing(false);

			}
		} ) { 
			@Override 
			protected Map<String, String> getParams() { 
				Map<String, String> params = new HashMap<String, String>(); 
				params.put("key", app.getSignatureHash());
				params.put("package", app.getPackageName());
				params.put("id", "16842960");
				params.put("start", start+"");
				params.put("limit", limit+"");
				params.put("type",category+"");
				params.put("version",app.getVersionCode()+"");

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
		
		// Adding request to request queue
		strReq.setRetryPolicy(new DefaultRetryPolicy(18000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		app.addToRequestQueue(strReq);

	}
	
	/**
	 * Does nothing if the category is unchanged; otherwise scrolls to the top and reloads from
	 * offset 0, replacing the list when the response arrives.
	 */
	public void setCategory(int cid){
		if(category == cid)
			return;
		
		recyclerView.scrollToPosition(0);
		
		category = cid;		
		offset = 0;
		refreshing = true;
		
		loadVideos(0, Config.VIDEOS_PER_PAGE);

	}
}
