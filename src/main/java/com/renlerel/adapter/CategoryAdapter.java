/*
 * Shows categories in a RecyclerView as coloured tiles, each with an icon and a title, and opens
 * CategoryVideoListActivity for the tile that is tapped. RecyclerView's create and bind callbacks
 * hand off to createCategoryViewHolder and bindCategoryViewHolder, and the view holder keeps the
 * tile's views so that binding only fills them in. The list given to the constructor or to
 * setCategories is read directly for the count, for binding and for clicks, so a click looks up
 * whatever item now sits at the tile's stored position.
 */
package com.renlerel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renlerel.model.CategoryItem;
import com.renlerel.vidifeed.App;
import com.renlerel.vidifeed.CategoryVideoListActivity;
import com.renlerel.vidifeed.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    Context context;
    App app;
    private List<CategoryItem> categories;

    public CategoryAdapter(List<CategoryItem> categories, Context context) {
        this.categories = categories;
        this.context = context;
        this.app = App.getInstance();
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_category, parent, false);
        return new CategoryViewHolder(rootView);
    }

    /**
     * Fills a recycled holder for one position. It records the item and starts an asynchronous
     * icon load that shows the launcher icon until the image arrives, or for good if the load
     * fails. It then sets the title, picks a tile colour and attaches the click handler.
     */
    public void bindCategoryViewHolder(CategoryViewHolder holder, final int position) {
        holder.category = categories.get(position);
        // Exceptions while starting the icon load are caught and printed, so the title and
        // colour below are still bound.
        try {
            Picasso.with(context).load(categories.get(position).getIconUrl()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(holder.icon);
        }catch (Exception e){
            e.printStackTrace();
        }
        holder.title.setText(holder.category.getTitle());

        // The colour cycles through the colors table by position, so with its seven entries
        // position 9 gives 9 % 7 = 2, which is the third colour.
        holder.layout.setBackgroundColor(ContextCompat.getColor(context, colors[position % colors.length]));
        // The position goes with the view as its tag, so the click handler can tell which item was
        // tapped.
        holder.layout.setTag(position);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = Integer.parseInt(view.getTag().toString());

                Intent intent = new Intent(context, CategoryVideoListActivity.class);
                // The extras carry the category id and title, plus a type of "category" that tells
                // the shared video list activity what kind of id it has been given.
                // LanguageAdapter sends "language" to the same activity.
                intent.putExtra("id", categories.get(position).getId());
                intent.putExtra("title", categories.get(position).getTitle());
                intent.putExtra("type", "category");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategoryViewHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setCategories(List<CategoryItem> categories) {
        this.categories = categories;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView title;
        public CategoryItem category;
        ImageView icon;
        LinearLayout layout;

        public CategoryViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.title = (TextView) rootView.findViewById(R.id.text);
            this.icon = (ImageView) rootView.findViewById(R.id.icon);
            this.layout = (LinearLayout) rootView.findViewById(R.id.layout);
        }
    }

    int[] colors = {R.color.fuchsia, R.color.teal, R.color.green, R.color.grey, R.color.orange_color, R.color.red, R.color.purple};

}
