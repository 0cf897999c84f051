/*
 * Feeds a RecyclerView of related videos from a caller-supplied list, where each entry decides its
 * own kind of row. A null entry shows a spinning progress row, and a VideoItem shows a thumbnail
 * with its title and download count. Any other entry is treated as a ready-made View and placed
 * inside a container row. When the layout manager is linear, a scroll listener raises isLoading
 * once the user nears the end, and finishLoading must be called before it can fire again. Tapping
 * a video stores it as the app's current video and starts one of two player screens for a result.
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

public class RelatedVideosAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; the values
     * only need to differ from one another.
     */
    private final int TYPE_VIDEO = 1;
    private final int TYPE_PROGRESS = 0;
    private final int TYPE_CONTAINER = 2;

    private OnLoadMoreListener loadMoreListener;
    /**
     * Set when the scroll listener asks for more data and cleared only by finishLoading, so each
     * approach to the end makes at most one request.
     */
    private boolean isLoading;
    /**
     * How many positions before the end of the list a load is triggered.
     */
    private int loadThreshold = 5;
    private int itemCount, lastVisiblePosition;
    /**
     * The caller's own list, not a copy, so entries the caller adds or removes show up once it
     * notifies the adapter; entries are null, VideoItem or View.
     */
    private ArrayList<Object> items;
    Context context;
    App app;
    Activity activity;

    /**
     * The RecyclerView must already have its layout manager set, because the scroll listener is
     * attached only if that manager is a LinearLayoutManager at construction time.
     */
    public RelatedVideosAdapter(Context context, Activity activity, ArrayList<Object> items,
                                RecyclerView view) {
        this.items = items;
        this.context = context;
        this.activity = activity;
        app = App.getInstance();
        // Ask for more items once the last visible position comes within the threshold of the end
        if (view.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    itemCount = linearLayoutManager.getItemCount();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 items and the last visible position at 15, 20 <= 15 + 5 holds and a
                    // load starts; at position 14 it does not. isLoading is set even when no
                    // listener is present, so the check stays off until finishLoading.
                    if (!isLoading && (itemCount <= (lastVisiblePosition + loadThreshold))) {
                        if (loadMoreListener != null)
                            loadMoreListener.onLoadMore();
                        isLoading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null is tested first so that the later instanceof test and the View cast in binding are
        // never applied to a progress placeholder; every other non-video entry is taken to be a
        // View.
        if (items.get(position) == null)
            return TYPE_PROGRESS;
        else if (items.get(position) instanceof VideoItem)
            return TYPE_VIDEO;
        else
            return TYPE_CONTAINER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching (false) so RecyclerView can add them itself; the
        // container branch returns at once and the other two reach the final return through vh.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_VIDEO) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.related_full_item, parent, false);
            vh = new RelatedVideoViewHolder(v);
        } else if (viewType == TYPE_PROGRESS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            vh = new RelatedProgressViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_container, parent, false);
            return new RelatedContainerViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Check if current item is video
        if (holder instanceof RelatedVideoViewHolder) {
            // Dispatch is by holder class, which matches the type getItemViewType chose for this
            // same position.
            VideoItem video = (VideoItem) items.get(position);
            Picasso.with(context).load(video.getThumbnailUrl())
                    .placeholder(R.drawable.loading_vertical)
                    .error(R.drawable.loading_vertical)
                    .into(((RelatedVideoViewHolder) holder).landscapeThumb);
            ((RelatedVideoViewHolder) holder).downloadsText.setText(video.getDownloads() + "");
            ((RelatedVideoViewHolder) holder).titleText.setText(video.getTitle());
            ((RelatedVideoViewHolder) holder).rootView.setTag(position);

            // perform click listener
            ((RelatedVideoViewHolder) holder).rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());
                    // Guards against a list that shrank after the row was bound, for example a tag
                    // of 12 when only 10 items remain.
                    if (pos > items.size() - 1) {
                        Toast.makeText(context, "Please refresh page. Some error occured", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    VideoItem item = (VideoItem) items.get(pos);
                    // The chosen video reaches the player through the App singleton, not through
                    // the intent.
                    app.setCurrentVideo(item);
                    Intent i;
                    // A fullScreen value of 1 opens the full player; any other value opens the
                    // small one.
                    if (item.getFullScreen() == 1)
                        i = new Intent(context, VideoPlayerFullActivity.class);
                    else
                        i = new Intent(context, VideoPlayerSmallActivity.class);
                    i.putExtra("showHome", true);
                    // Started from the activity so the result for request code 5 is delivered back
                    // to that activity.
                    activity.startActivityForResult(i, 5);
                }
            });
        } else if (holder instanceof RelatedProgressViewHolder) {
            ((RelatedProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof RelatedContainerViewHolder) {
            RelatedContainerViewHolder mHolder = (RelatedContainerViewHolder) holder;
            // The list entry itself is the View to show. The recycled container is emptied first,
            // and the child is detached from any earlier parent, because Android refuses to add a
            // view that already has one.
            View child = (View) items.get(position);
            ViewGroup parent = (ViewGroup) mHolder.itemView;
            if (parent.getChildCount() > 0)
                parent.removeAllViews();
            if (child.getParent() != null)
                ((ViewGroup) child.getParent()).removeView(child);
            // A child tagged "-1", compared as text and ignoring case, is never shown itself; a
            // fresh view from createAdView takes its place, so each rebind may pick a different
            // banner.
            if (child.getTag() != null && child.getTag().toString().equalsIgnoreCase("-1"))
                parent.addView(createAdView());
            else
                parent.addView(child);
        } else if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            // Makes the row span every column when the list is laid out as a staggered grid.
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Must be called once the loaded items are in the list, or the scroll listener never asks for
     * more again.
     */
    public void finishLoading() {
        isLoading = false;
    }

    public static class RelatedProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public RelatedProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Looks up the video row's views once per inflation so that binding does no further lookups.
     */
    public class RelatedVideoViewHolder extends RecyclerView.ViewHolder {
        public final ImageView landscapeThumb;
        public final View rootView;
        TextView titleText, downloadsText;

        public RelatedVideoViewHolder(View view) {
            super(view);
            rootView = view;
            landscapeThumb = (ImageView) view.findViewById(R.id.thumb_landscape);
            titleText = (TextView) view.findViewById(R.id.title);
            downloadsText = (TextView) view.findViewById(R.id.downloads);
        }
    }

    public class RelatedContainerViewHolder extends RecyclerView.ViewHolder {
        RelatedContainerViewHolder(View view) {
            super(view);
        }
    }


    /**
     * With no banners from App, returns a bundled image that opens a fixed link when clicked.
     * Otherwise it picks one banner at random, shows the bundled image until Picasso loads the
     * banner's own picture, and opens the banner's link when clicked.
     */
    View createAdView() {
        ArrayList<BannerItem> bi = app.getBanners();
        if (bi.size() <= 0) {
            ImageView adView = new ImageView(context);
            adView.setImageResource(R.mipmap.stickers);
            adView.setAdjustViewBounds(true);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.stickers"));
                    context.startActivity(browserIntent);
                }
            });
            return adView;
        } else {
            Random randomGenerator = new Random();
            // nextInt(size) yields 0 to size-1, so with 3 banners the index is 0, 1 or 2; the size
            // check above keeps nextInt from being called with 0.
            final BannerItem banner = bi.get(randomGenerator.nextInt(bi.size()));
            ImageView adView = new ImageView(context);
            adView.setImageResource(R.mipmap.stickers);
            adView.setAdjustViewBounds(true);
            Picasso.with(context).load(banner.getImageUrl()).into(adView);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLink()));
                    context.startActivity(browserIntent);
                }
            });
            return adView;
        }
    }
}
