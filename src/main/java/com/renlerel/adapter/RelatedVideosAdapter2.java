/*
 * Shows a related-videos list that mixes three kinds of rows in one list of Objects. A VideoItem
 * is a video tile, null is a loading spinner, and any other entry is taken as an ad View that is
 * placed in a banner container. getItemViewType maps each entry to a type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills the row according to its holder class.
 * A scroll listener asks the OnLoadMoreListener for more rows near the end and then blocks further
 * requests until resetLoading is called. Tapping a video stores it on App and opens a player
 * activity for a result.
 */
package com.renlerel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renlerel.model.BannerItem;
import com.renlerel.model.VideoItem;
import com.renlerel.vidifeed.App;
import com.renlerel.vidifeed.OnLoadMoreListener;
import com.renlerel.vidifeed.R;
import com.renlerel.vidifeed.VideoPlayerFullActivity;
import com.renlerel.vidifeed.VideoPlayerSmallActivity;

import java.util.ArrayList;
import java.util.Random;

public class RelatedVideosAdapter2 extends RecyclerView.Adapter {

    private final int viewTypeVideo = 1;
    private final int viewTypeProgress = 0;
    private final int viewTypeBanner = 2;
    Context context;
    Activity activity;
    private ArrayList<Object> items;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set when a load is requested and cleared only by resetLoading; while it is set, scrolling
     * makes no new requests.
     */
    private boolean loading;
    private int loadThreshold = 5;
    private int totalItemCount, lastVisiblePosition;
    App app;

    public RelatedVideosAdapter2(Context context, Activity activity, ArrayList<Object> items, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;
        this.activity = activity;
        this.app = App.getInstance();

        // The end-of-list check needs findLastVisibleItemPosition, so the scroll listener is
        // attached only when the layout manager present at construction is a LinearLayoutManager.
        // With any other layout manager, no load-more requests are made.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);
                    // With 20 items and the last visible position at 15, 15 + 5 reaches 20 and a
                    // load is requested. At position 14 the sum is 19, and nothing happens.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // Ask for more items once the end of the list comes within the threshold.
                    if (!loading && totalItemCount <= (lastVisiblePosition + loadThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // The flag is set even when no listener is registered, so at most one
                        // request is made until resetLoading clears it.
                        loading = true;
                    }

                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {

        // A null entry marks the loading row. Any entry that is neither null nor a VideoItem is
        // treated as a banner, and onBindViewHolder casts it to View.
        if (items.get(position) == null)
            return viewTypeProgress;

        else if (items.get(position) instanceof VideoItem)
            return viewTypeVideo;

        else
            return viewTypeBanner;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == viewTypeVideo) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.related_item, parent, false);
            return new VideoViewHolder(rootView);
        }

        if (viewType == viewTypeProgress) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            return new ProgressViewHolder(rootView);
        }


        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_container, parent, false);
        return new BannerViewHolder(rootView);


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof VideoViewHolder) {

            final VideoItem currentVideo = (VideoItem) items.get(position);

            com.squareup.picasso.RequestCreator request;
            request = Picasso.with(context).load(currentVideo.getThumbnailUrl()).placeholder(R.drawable.loading_horizontal).error(R.drawable.loading_horizontal);

            final VideoViewHolder holder = (VideoViewHolder) viewHolder;

            request.into(holder.thumbnail);
            // Prefixing an empty string turns the int count into text; passing the int alone would
            // make setText read it as a string resource id.
            holder.downloads.setText("" + currentVideo.getDownloads());
            holder.title.setText(currentVideo.getTitle());

            holder.rootView.setTag(position);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = Integer.parseInt(v.getTag().toString());
                    VideoItem currentVideo;
                    // If the list has shrunk since this row was bound and the stored position is
                    // now past its end, a toast asks for a refresh instead of opening a player.
                    if (position <= items.size() - 1) {
                        currentVideo = (VideoItem) items.get(position);
                    } else {
                        Toast.makeText(context, "Please refresh page. Some error occured", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The intent carries only the showHome flag, so the video reaches the player
                    // through App's current-video state, which is set before the activity starts.
                    app.setCurrentVideo(currentVideo);

                    Intent intent;
                    if (currentVideo.getFullScreen() == 1) {
                        intent = new Intent(context, VideoPlayerFullActivity.class);
                    } else {
                        intent = new Intent(context, VideoPlayerSmallActivity.class);
                    }

                    intent.putExtra("showHome", true);
                    // The activity is started for a result with request code 5 from the given
                    // Activity, so that Activity's onActivityResult receives the outcome.
                    activity.startActivityForResult(intent, 5);

                }
            });

        } else if (viewHolder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else if (viewHolder instanceof BannerViewHolder) {

            BannerViewHolder holder = (BannerViewHolder) viewHolder;
            View adView = (View) (items.get(position));
            ViewGroup container = (ViewGroup) holder.itemView;

            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }

            // An Android view can have only one parent, so an ad view still attached to another
            // container, such as one from a recycled row, is detached before it is added here.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            // A tag of "-1" marks a placeholder; a house banner is shown in its place.
            if (adView.getTag() != null && adView.getTag().toString().equalsIgnoreCase("-1")) {
                container.addView(createBannerView());
            } else {
                container.addView(adView);
            }

        } else if(viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams){
            ((StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams()).setFullSpan(true);
        }

    }

    public void resetLoading() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {

        BannerViewHolder(View rootView) {
            super(rootView);
        }

    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final ImageView thumbnail;
        TextView title, downloads;

        public VideoViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.thumbnail = (ImageView) rootView.findViewById(R.id.thumb_landscape);
            this.title = (TextView) rootView.findViewById(R.id.title);
            this.downloads = (TextView) rootView.findViewById(R.id.downloads);

        }
    }

    /**
     * Builds the house banner shown for a placeholder entry from App's banner list. With no
     * banners, it returns a fixed stickers image that opens a store page. Otherwise it returns a
     * randomly chosen banner: Picasso loads its image over the stickers image, and a tap opens the
     * banner's link.
     */
    View createBannerView(){
        ArrayList<BannerItem> bannerItems = app.getBanners();

        if(bannerItems.size() <=0){
            ImageView img = new ImageView(context);
            img.setImageResource(R.mipmap.stickers);
            img.setAdjustViewBounds(true);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.stickers")));
                }
            });
            return img;
        }

        // nextInt(size) picks an index from 0 to size - 1, so with 3 banners each of 0, 1 and 2 is
        // equally likely. A different banner may be drawn each time the row is rebound.
        final BannerItem bannerItem = bannerItems.get(new Random().nextInt(bannerItems.size()));
        ImageView img = new ImageView(context);
        img.setImageResource(R.mipmap.stickers);
        img.setAdjustViewBounds(true);

        Picasso.with(context).load(bannerItem.getImageUrl()).into(img);


        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bannerItem.getLink())));
            }
        });

        return img;
    }

}
