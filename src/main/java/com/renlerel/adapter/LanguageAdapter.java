/*
 * Lists languages as buttons in a RecyclerView and opens CategoryVideoListActivity for the one
 * that is tapped. It follows the same pattern as CategoryAdapter: the RecyclerView callbacks
 * delegate to createLanguageViewHolder and bindLanguageViewHolder. On a click, the handler reads
 * the row position back from the button's tag and looks up the language in the current list.
 */
package com.renlerel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlerel.model.LanguageItem;
import com.renlerel.vidifeed.App;
import com.renlerel.vidifeed.CategoryVideoListActivity;
import com.renlerel.vidifeed.R;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter {
    Context context;
    App app;
    private List<LanguageItem> languages;

    public LanguageAdapter(List<LanguageItem> languages, Context context) {
        this.languages = languages;
        this.context = context;
        this.app = App.getInstance();
    }

    public LanguageViewHolder createLanguageViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_language, parent, false);
        return new LanguageViewHolder(rootView);
    }

    public void bindLanguageViewHolder(LanguageViewHolder holder, final int position) {
        holder.language = languages.get(position);
        holder.button.setText(holder.language.getName());

        // Storing the position as the tag lets the click handler recover which row was tapped
        // after the button has been rebound.
        holder.button.setTag(position);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = Integer.parseInt(view.getTag().toString());

                Intent intent = new Intent(context, CategoryVideoListActivity.class);
                // The language id and name are sent with a type of "language". The same video list
                // activity receives "category" when it is launched from CategoryAdapter.
                intent.putExtra("id", languages.get(position).getId());
                intent.putExtra("title", languages.get(position).getName());
                intent.putExtra("type", "language");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLanguageViewHolder((LanguageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLanguageViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Swaps in a new backing list; getItemCount, later binds and later clicks all read this list.
     */
    public void setLanguages(List<LanguageItem> languages) {
        this.languages = languages;
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final Button button;
        public LanguageItem language;

        public LanguageViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.button = (Button) rootView.findViewById(R.id.button);
        }
    }
}
