/*
 * Feeds the main video feed RecyclerView from a caller-supplied list and adds one extra row at the
 * end that holds a bottom margin. A null entry gives a progress spinner, a VideoItem gives a card
 * with a landscape or vertical thumbnail, and a BannerItem at position 0 gives a header banner.
 * Any other entry is treated as a View placed in a full-width container. Scroll listeners for a
 * staggered grid or a linear layout raise isLoading near the end and call the listener set through
 * setLoadMoreListener; finishLoading re-arms them. Video cards open a player or a language
 * listing, and banners open their link in a browser.
 */
package com.renlerel.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renlerel.model.BannerItem;
import com.renlerel.model.VideoItem;
import com.renlerel.vidifeed.App;
import com.renlerel.vidifeed.CategoryVideoListActivity;
import com.renlerel.vidifeed.OnLoadMoreListener;
import com.renlerel.vidifeed.R;
import com.renlerel.vidifeed.VideoPlayerFullActivity;
import com.renlerel.vidifeed.VideoPlayerSmallActivity;

import java.util.ArrayList;
import java.util.Random;

public class VideoFeedAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; they only need to be
     * distinct.
     */
    private final int TYPE_VIDEO = 1;
    private final int TYPE_PROGRESS = 0;
    private final int TYPE_CONTAINER = 2;
    private final int TYPE_BOTTOM_MARGIN = 3;
    private final int TYPE_BANNER = 4;

    private OnLoadMoreListener loadMoreListener;
    /**
     * Raised when a load is requested and lowered only by finishLoading, so a fast scroll near the
     * end requests just once.
     */
    private boolean isLoading;
    private int loadThreshold = 5;
    private int itemCount, lastVisiblePosition;
    /**
     * The caller's list, held by reference; the adapter reads it at bind and click time and never
     * changes it.
     */
    private ArrayList<Object> items;
    /**
     * Buffer that receives each column's last visible position, allocated on the first scroll and
     * reused afterwards.
     */
    private int[] lastPositions;
    Context context;
    App app;

    /**
     * The layout manager must be set on the RecyclerView before this runs.
     * StaggeredGridLayoutManager does not extend LinearLayoutManager, so at most one of the two
     * listeners below is attached.
     */
    public VideoFeedAdapter(Context context, ArrayList<Object> items,
                            RecyclerView view) {
        this.items = items;
        this.context = context;
        app = App.getInstance();
        // Ask for more items once the last visible position comes within the threshold of the end
        if (view.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) view.getLayoutManager();
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    itemCount = staggeredLayoutManager.getItemCount();
                    if (lastPositions == null)
                        lastPositions = new int[staggeredLayoutManager.getSpanCount()];
                    lastPositions = staggeredLayoutManager.findLastVisibleItemPositions(lastPositions);
                    // Only the first two columns are compared, so last positions [17, 18] give 18;
                    // with 23 rows in the adapter, 23 <= 18 + 5 holds and a load is requested.
                    lastVisiblePosition = Math.max(lastPositions[0], lastPositions[1]);
                    if (!isLoading && (itemCount <= (lastVisiblePosition + loadThreshold))) {
                        if (loadMoreListener != null)
                            loadMoreListener.onLoadMore();
                        // Set even when no listener is registered, which keeps the check off until
                        // finishLoading.
                        isLoading = true;
                    }
                }
            });
        }
        if (view.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    itemCount = linearLayoutManager.getItemCount();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    // The same rule for a linear list: with 30 rows and the last visible position
                    // at 24, 30 <= 29 is false, so no load is requested yet.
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
        // Checked first because position items.size() is the extra slot added by getItemCount, and
        // items.get there would be out of range; with 10 entries, position 10 is the bottom
        // margin.
        if (position == items.size())
            return TYPE_BOTTOM_MARGIN;
        else if (items.get(position) == null)
            return TYPE_PROGRESS;
        else if (items.get(position) instanceof VideoItem)
            return TYPE_VIDEO;
        else if (position == 0 && items.get(position) instanceof BannerItem)
            return TYPE_BANNER;
        else
            return TYPE_CONTAINER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching so RecyclerView can add them; the video and progress
        // branches return through vh, and the rest return directly.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_VIDEO) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_item, parent, false);
            vh = new VideoViewHolder(v);
        } else if (viewType == TYPE_PROGRESS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            vh = new ProgressViewHolder(v);
        } else if (viewType == TYPE_BOTTOM_MARGIN) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_bottom_margin, parent, false);
            return new BottomMarginViewHolder(v);
        } else if (viewType == TYPE_BANNER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_banner, parent, false);
            return new BannerViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_container, parent, false);
            return new ContainerViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Check if current item is video
        if (holder instanceof VideoViewHolder) {
            VideoItem video = (VideoItem) items.get(position);
            // fullScreen 0 shows the landscape thumbnail and hides the vertical frame, and any
            // other value does the reverse. Both visibilities are set every time because the
            // holder may be recycled from a card of the other form.
            if (video.getFullScreen() == 0) {
                Picasso.with(context).load(video.getThumbnailUrl())
                        .placeholder(R.drawable.loading_horizontal)
                        .error(R.drawable.loading_horizontal)
                        .into(((VideoViewHolder) holder).landscapeThumb);
                ((VideoViewHolder) holder).landscapeThumb.setVisibility(View.VISIBLE);
                ((VideoViewHolder) holder).verticalLayout.setVisibility(View.GONE);
            } else {
                Picasso.with(context).load(video.getThumbnailUrl())
                        .placeholder(R.drawable.loading_vertical)
                        .error(R.drawable.loading_vertical)
                        .into(((VideoViewHolder) holder).verticalThumb);
                ((VideoViewHolder) holder).landscapeThumb.setVisibility(View.GONE);
                ((VideoViewHolder) holder).verticalLayout.setVisibility(View.VISIBLE);
            }
            ((VideoViewHolder) holder).categoryText.setText(video.getCategoryName());
            ((VideoViewHolder) holder).downloadsText.setText(video.getDownloads() + " Downloads");
            ((VideoViewHolder) holder).titleText.setText(video.getTitle());
            ((VideoViewHolder) holder).languageText.setText(video.getLanguage());

            // set position tag to handle click listeners
            ((VideoViewHolder) holder).rootView.setTag(position);
            ((VideoViewHolder) holder).languageText.setTag(position);

            // perform click listener
            ((VideoViewHolder) holder).rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());
                    // Shows a toast instead of opening anything if the list has shrunk below the
                    // tagged position since binding.
                    if (pos > items.size() - 1) {
                        Toast.makeText(context, "Please refresh page. Some error occured", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    VideoItem item = (VideoItem) items.get(pos);
                    app.setCurrentVideo(item);
                    Intent i;
                    // A fullScreen value of 1 opens the full player; any other value opens the
                    // small one. The video itself is passed through the App singleton.
                    if (item.getFullScreen() == 1)
                        i = new Intent(context, VideoPlayerFullActivity.class);
                    else
                        i = new Intent(context, VideoPlayerSmallActivity.class);
                    // Started from the context without waiting for a result.
                    context.startActivity(i);
                }
            });

            // Language click listener, opens the video list for that language
            ((VideoViewHolder) holder).languageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());
                    if (pos > items.size() - 1) {
                        Toast.makeText(context, "Please refresh page. Some error occured", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    VideoItem item = (VideoItem) items.get(pos);
                    // Opens the listing with the video's language id and name, and marks the
                    // listing type as language.
                    Intent i = new Intent(context, CategoryVideoListActivity.class);
                    i.putExtra("id", item.getLanguageId());
                    i.putExtra("title", item.getLanguage());
                    i.putExtra("type", "language");
                    context.startActivity(i);
                }
            });
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof ContainerViewHolder) {
            ContainerViewHolder mHolder = (ContainerViewHolder) holder;
            // The entry itself is the View to show. The container is emptied and the child is
            // taken from any former parent first, because a View can have only one parent.
            View child = (View) items.get(position);
            ViewGroup parent = (ViewGroup) mHolder.itemView;
            if (parent.getChildCount() > 0)
                parent.removeAllViews();
            if (child.getParent() != null)
                ((ViewGroup) child.getParent()).removeView(child);
            // A child tagged "-1" is replaced by a freshly built view from createAdView, so that
            // row may show a different banner each time it is bound.
            if (child.getTag() != null && child.getTag().toString().equalsIgnoreCase("-1"))
                parent.addView(createAdView());
            else
                parent.addView(child);
            // Container rows stretch across all columns in a staggered grid instead of filling one
            // column.
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        } else if (holder instanceof BottomMarginViewHolder) {
            // The bottom margin row also spans every column, so it sits below all of them.
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        } else if (holder instanceof BannerViewHolder) {
            // Loads the banner picture with the landscape placeholder and keeps its position as a
            // tag for the click handler.
            if (items.size() > 0 && items.get(position) instanceof BannerItem) {
                Picasso.with(context).load(((BannerItem) items.get(position)).getImageUrl())
                        .placeholder(R.drawable.loading_horizontal)
                        .error(R.drawable.loading_horizontal)
                        .into(((BannerViewHolder) holder).bannerImage);
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position from the holder's tag when clicked, so it follows
                        // whatever position the holder was last bound to, then opens that banner's
                        // link in a browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((BannerItem) items.get(Integer.parseInt(holder.itemView.getTag().toString()))).getLink()));
                        context.startActivity(browserIntent);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list, for the bottom-margin row, so an empty list still shows that
        // single row.
        return items.size() + 1;
    }

    /**
     * The listener the scroll checks call; if it is left null, loads are only flagged and nothing
     * is fetched.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Call after appending the loaded items; until then no further load is requested.
     */
    public void finishLoading() {
        isLoading = false;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Holds both thumbnail forms, and onBindViewHolder shows one and hides the other for each
     * video.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public final ImageView verticalThumb, landscapeThumb;
        public final View rootView;
        TextView categoryText, titleText, downloadsText, languageText;
        FrameLayout verticalLayout;

        public VideoViewHolder(View view) {
            super(view);
            rootView = view;
            verticalThumb = (ImageView) view.findViewById(R.id.thumb_vertical);
            landscapeThumb = (ImageView) view.findViewById(R.id.thumb_landscape);
            categoryText = (TextView) view.findViewById(R.id.category);
            titleText = (TextView) view.findViewById(R.id.title);
            downloadsText = (TextView) view.findViewById(R.id.downloads);
            languageText = (TextView) view.findViewById(R.id.language);
            verticalLayout = (FrameLayout) view.findViewById(R.id.vertical_layout);
        }
    }

    public class ContainerViewHolder extends RecyclerView.ViewHolder {

        ContainerViewHolder(View view) {
            super(view);
        }
    }

    public class BottomMarginViewHolder extends RecyclerView.ViewHolder {

        BottomMarginViewHolder(View view) {
            super(view);
        }
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {
        public ImageView bannerImage;

        BannerViewHolder(View view) {
            super(view);
            bannerImage = (ImageView) view.findViewById(R.id.ad_card_view);
        }
    }

    /**
     * With no banners from App, returns a bundled image that opens a fixed link. Otherwise it
     * picks one banner at random, shows the bundled image until Picasso replaces it with the
     * banner's picture, and opens the banner's link when tapped.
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
            // A new Random is made on each call; nextInt(size) yields 0 to size-1, and the size
            // check above ensures size is at least 1.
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
