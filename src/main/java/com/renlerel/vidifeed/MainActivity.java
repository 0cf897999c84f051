package com.renlerel.vidifeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerel.adapter.CategoryAdapter;
import com.renlerel.adapter.LanguageAdapter;
import com.renlerel.model.BannerItem;
import com.renlerel.model.CategoryItem;
import com.renlerel.model.LanguageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabs over a pager: the latest feed, the categories and languages, and the menu. The toolbar
 * spinner picks the category of the latest feed ("All" = 0).
 */
public class MainActivity extends AppCompatActivity {
    App app;
    ViewPager viewPager;
    Spinner categorySpinner;
    LatestFragment latestFragment;
    CategoryAdapter categoryAdapter;
    LanguageAdapter languageAdapter;
    ArrayList<String> categoryNames = new ArrayList<>();
    ArrayList<Integer> categoryIds = new ArrayList<>();
    ArrayAdapter<String> spinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = App.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        categoryAdapter = new CategoryAdapter(new ArrayList<CategoryItem>(), this);
        languageAdapter = new LanguageAdapter(new ArrayList<LanguageItem>(), this);

        categoryNames.add("All");
        categoryIds.add(0);
        categorySpinner = (Spinner) findViewById(R.id.category_spinner);
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (latestFragment != null)
                    latestFragment.setCategory(categoryIds.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new LatestFragment();
                if (position == 1)
                    return new CategoriesFragment();
                return new MenuFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also a fragment the manager restored, which getItem never made.
                Object fragment = super.instantiateItem(container, position);
                if (position == 0)
                    latestFragment = (LatestFragment) fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return new String[]{"Latest", "Categories", "Menu"}[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        loadCategories();
    }

    void loadCategories() {
        StringRequest request = new StringRequest(Request.Method.POST, app.getBaseUrl() + "api/categories.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (!obj.getString("status").equals("success"))
                                return;

                            ArrayList<CategoryItem> categories = new ArrayList<>();
                            JSONArray arr = obj.getJSONArray("categories");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject c = arr.getJSONObject(i);
                                CategoryItem item = new CategoryItem();
                                item.setId(c.getInt("id"));
                                item.setTitle(c.getString("title"));
                                item.setIconUrl(c.getString("icon"));
                                categories.add(item);
                                categoryNames.add(item.getTitle());
                                categoryIds.add(item.getId());
                            }

                            ArrayList<LanguageItem> languages = new ArrayList<>();
                            arr = obj.getJSONArray("languages");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject l = arr.getJSONObject(i);
                                LanguageItem item = new LanguageItem();
                                item.setId(l.getInt("id"));
                                item.setName(l.getString("name"));
                                languages.add(item);
                            }

                            app.getBanners().clear();
                            arr = obj.getJSONArray("banners");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject b = arr.getJSONObject(i);
                                BannerItem item = new BannerItem();
                                item.setId(b.getInt("id"));
                                item.setTitle(b.getString("title"));
                                item.setImageUrl(b.getString("image"));
                                item.setLink(b.getString("link"));
                                app.getBanners().add(item);
                            }

                            categoryAdapter.setCategories(categories);
                            categoryAdapter.notifyDataSetChanged();
                            languageAdapter.setLanguages(languages);
                            languageAdapter.notifyDataSetChanged();
                            spinnerAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", app.getSignatureHash());
                params.put("package", app.getPackageName());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(18000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.addToRequestQueue(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.search, Menu.NONE, "Search")
                .setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The categories grid and the languages row; their adapters belong to MainActivity.
     */
    public static class CategoriesFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_categories, container, false);
            MainActivity activity = (MainActivity) getActivity();

            RecyclerView languageList = (RecyclerView) view.findViewById(R.id.languages);
            languageList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            languageList.setAdapter(activity.languageAdapter);

            RecyclerView categoryList = (RecyclerView) view.findViewById(R.id.categories);
            categoryList.setLayoutManager(new GridLayoutManager(activity, 2));
            categoryList.setAdapter(activity.categoryAdapter);
            return view;
        }
    }
}
