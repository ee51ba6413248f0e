/*
 * Lists installed apps in three groups (whitelisted, recommended, and the rest) and lets the user
 * toggle each app's membership in a whitelist that is stored as a string list. It also gives
 * static helpers so other code can read that list. On create, the activity starts the Search task,
 * which builds a flat list of Item objects in the background. When the task finishes, that list
 * goes into WhitelistMainAdapter and the search menu item becomes visible. Row taps change the
 * shared in-memory whitelisted list, and onPause writes it back along with a delay value. Search
 * queries pass through the adapter's Filter, which also sets searchString, and designRow uses
 * searchString for highlighting.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.object.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * Screen for editing the whitelist; the static get, contains and isEmpty methods read the stored
 * list without an instance.
 */
public class ActivityWhitelist extends ThisAppCompatActivity {
    /**
     * Package names that isSystemApp treats as non-system, and that contains counts as covering
     * the face-unlock entry.
     */
    public static final String PACKAGE_IRIS = "com.samsung.android.server.iris";
    public static final String PACKAGE_SMARTFACE = "com.samsung.android.smartface";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_THREEMA = "ch.threema.app";

    /**
     * Packages placed in the recommended section unless already whitelisted; initOnCreate appends
     * further entries depending on isCG.
     */
    private final static ArrayList<String> recommended = new ArrayList<String>(Arrays.asList(
            "com.skype.raider",
            PACKAGE_WHATSAPP,
            "org.thoughtcrime.securesms",
            PACKAGE_THREEMA,
            "org.telegram.messenger",
            "com.sec.android.app.camera",
            "com.android.camera"
    ));
    /**
     * Static cache of installed applications, sorted by display name. It is filled by the first
     * Search run and reused by later ones, so apps installed after that are not picked up.
     */
    public static List<ApplicationInfo> installedPackages;

    // Layout
    private Menu mMenu;
    /**
     * Assigned in initSearchView from the menu's action view, so it is null until
     * onCreateOptionsMenu has run.
     */
    private SearchView mSearchView;
    private TextView mLoadingText;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    // Objects
    private WhitelistMainAdapter mAdapter;
    /**
     * Kept so that finish can cancel a load that is still running.
     */
    private Search mSearch;
    // Variables
    private ArrayList<String> whitelisted;
    /**
     * Current query, stored trimmed and lowercased by the filter; designRow reads it to pick
     * highlight spans and to decide row backgrounds while filtering.
     */
    private String searchString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);
        Utility.ToolbarHelper.setup(this, getString(R.string.sidebar_menu_title_whitelist));

        initOnCreate();
    }

    /**
     * Binds views, loads the stored whitelist and extends the recommended list, then starts
     * Search. Search runs last because its background work reads both whitelisted and recommended.
     */
    private void initOnCreate() {
        mProgressBar = findViewById(R.id.mProgressBar);
        mLoadingText = findViewById(R.id.mLoadingText);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        // List rows are rebound rather than animated, since the filter replaces the whole data
        // set.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Working copy of the persisted whitelist; the adapter changes it, and onPause saves it.
        whitelisted = get(this);

        // Recommended WhiteList
        if (isCG) {
            // Adds entries that exist only when isCG is set; the standard camera package is added
            // in both branches.
            recommended.add("com.snapchat.android");
            recommended.add("com.device.faceunlock");
            recommended.add(Utility.getStandardCameraPackageName(this));
        } else {
            recommended.add("com.sec.android.app.voicenote");
            recommended.add(Utility.getStandardCameraPackageName(this));
        }

        // The hint shows only when usage-stats access has not been granted, and tapping it opens
        // ActivityDeepDetective.
        findViewById(R.id.mHint).setVisibility(Utility.AppPermission.hasUsageStats(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.mHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ActivityDeepDetective.class));
            }
        });

        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, 0);
        mSearch = new Search();
        mSearch.execute();
    }

    /**
     * Builds the item list off the main thread, reports percentage text while it works, and hands
     * the finished adapter to the UI thread.
     */
    private class Search extends AsyncTask<Void, String, WhitelistMainAdapter> {
        /**
         * Temporary buckets, one per section, merged into allItems in a fixed order at the end.
         */
        private ArrayList<Item> allItems = new ArrayList<>(), allApps = new ArrayList<>(),
                recommendedApps = new ArrayList<>(), whitelistedApps = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingText.setText(getString(R.string.preparing_apps));
            mLoadingText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected WhitelistMainAdapter doInBackground(Void... voids) {
            // When this setting is off, system apps are left out of the general section but can
            // still appear as whitelisted or recommended.
            boolean showSystemApps = Settings.isWhitelistWithSystemApp(getContext());
            int i = 0;

            // The package query and sort run only once per process; later runs reuse the cached
            // list.
            if (installedPackages == null) {
                installedPackages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                Collections.sort(installedPackages, new ApplicationInfo.DisplayNameComparator(getPackageManager()));
            }

            for (ApplicationInfo ai : installedPackages) {
                if (isCancelled()) break;
                // The app's own package is never listed.
                if (ai.packageName.equals(getPackageName())) continue;
                try {
                    // Building an App can throw for a package that fails to load; such apps are
                    // dropped silently but still count toward progress.
                    App app = new App(getContext(), ai, whitelisted.contains(ai.packageName),
                            recommended.contains(ai.packageName));
                    // Each app goes into exactly one bucket, checked in order. If an app is both
                    // whitelisted and recommended, it lands in whitelistedApps. A system app that
                    // is in neither list is kept only when showSystemApps is true.
                    if (app.isWhitelisted()) whitelistedApps.add(Item.createRow(app));
                    else if (app.isRecommended()) recommendedApps.add(Item.createRow(app));
                    else if (!isSystemApp(ai) || showSystemApps) allApps.add(Item.createRow(app));
                } catch (Exception e) {
                    // Apps that cannot be loaded are skipped
                }

                // The counter skips the app's own package because of the continue above, so the
                // final percentage can stop one step short of 100.
                i++;

                // Example: after 50 of 200 packages, 50/200*100 = 25, and "25%" is formatted into
                // the loading text.
                long progress = Math.round(((double) i / installedPackages.size()) * 100);
                publishProgress(String.format(Locale.getDefault(), getString(R.string.whitelist_loadingApps), progress + "%"));
            }

            // Adds a synthetic face-unlock row that does not come from the package manager.
            // contains decides its section, and contains also returns true when related packages
            // are whitelisted.
            if (isCG) {
                if (contains(getContext(), "com.device.faceunlock"))
                    whitelistedApps.add(Item.createRow(new App(getString(R.string.whitelist_app_faceUnlock_title), "com.device.faceunlock", ContextCompat.getDrawable(getContext(), R.mipmap.ic_face_unlock), true, true)));
                else
                    recommendedApps.add(Item.createRow(new App(getString(R.string.whitelist_app_faceUnlock_title), "com.device.faceunlock", ContextCompat.getDrawable(getContext(), R.mipmap.ic_face_unlock), false, true)));
            }

            // Cancellation is checked between steps. Returning null on cancel is harmless because
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task. Items are
            // assembled in order: description, whitelisted, recommended, all apps.
            if (isCancelled()) return null;

            // Desc
            if (tinyDB.getBoolean("help_whitelist", true))
                allItems.add(0, Item.createDesc(getString(R.string.sidebar_menu_title_whitelist), getString(R.string.help_desc_whitelist)));

            if (isCancelled()) return null;
            // Whitelisted Apps
            if (!whitelistedApps.isEmpty()) {
                // Each non-empty section gets its header at index 0 and is then appended; the
                // final item in the section is flagged last so designRow draws the bottom card
                // shape.
                whitelistedApps.add(0, Item.createHeader(getString(R.string.whitelist_header_whitelistedApps)));
                allItems.addAll(whitelistedApps);
                allItems.get(allItems.size() - 1).last = true;
            }

            if (isCancelled()) return null;
            // Recommended Apps
            if (!recommendedApps.isEmpty()) {
                recommendedApps.add(0, Item.createHeader(getString(R.string.recommended_apps)));
                allItems.addAll(recommendedApps);
                allItems.get(allItems.size() - 1).last = true;
            }

            if (isCancelled()) return null;
            // All Apps
            allItems.add(Item.createHeader(getString(R.string.whitelist_header_installedApps)));
            allItems.addAll(allApps);
            allItems.get(allItems.size() - 1).last = true;

            // Only the bucket lists are cleared; allItems stays alive as the adapter's backing
            // list.
            whitelistedApps.clear();
            recommendedApps.clear();
            allApps.clear();
            return new WhitelistMainAdapter(getContext(), allItems);
        }

        /**
         * The two packages named here are never counted as system apps, so they stay visible even
         * when system apps are hidden.
         */
        private boolean isSystemApp(ApplicationInfo app) {
            return !app.packageName.equals(PACKAGE_IRIS) && !app.packageName.equals(PACKAGE_SMARTFACE)
                    && Utility.isSystemApp(app);
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            // Runs on the main thread with the text produced by publishProgress.
            mLoadingText.setText(strings[0]);
        }

        @Override
        protected void onPostExecute(WhitelistMainAdapter mainAdapter) {
            super.onPostExecute(mainAdapter);
            // The search item is shown only once an adapter exists, because the query listeners
            // call mAdapter directly.
            mAdapter = mainAdapter;
            showOption(R.id.action_search);

            mRecyclerView.setAdapter(mAdapter);

            mLoadingText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen.
        if (item.getItemId() == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search view and restores the home button; only a second
        // press leaves the screen.
        if (!mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            showToolbarHome(true);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The whitelist is saved on every pause. The delay value depends on whether the list is
        // empty: an empty list stores the not-whitelist delay, otherwise the whitelist delay.
        super.onPause();
        // Important Update after Exit
        tinyDB.putListString("whitelisted_apps", whitelisted);
        if (whitelisted.isEmpty())
            tinyDB.putInt("delay", WidgetNotification.DEEPDETECTIVE_DELAY_NOT_WHITELIST);
        else
            tinyDB.putInt("delay", WidgetNotification.DEEPDETECTIVE_DELAY_WHITELIST);
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels the load so it stops walking packages after the screen is gone; cancel(true)
        // also interrupts the worker thread.
        if (mSearch != null) mSearch.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_whitelist, menu);
        // The search item starts hidden and reappears when Search finishes. mMenu must be set
        // before hideOption, which ignores a null menu.
        initSearchView(menu);
        mMenu = menu;
        hideOption(R.id.action_search);
        return true;
    }

    private void initSearchView(Menu menu) {
        // Styles the search field text as white with a faded hint.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        EditText searchEditText = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(android.R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white24));
        // An unlimited max width lets the expanded search view use the full toolbar width.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint) + "...");
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps the default close behaviour while restoring the home
                // button.
                showToolbarHome(true);
                return false;
            }
        });
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbarHome(false);
            }
        });
        // Losing focus with an empty query collapses the search view, so an empty expanded field
        // is not left open.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mSearchView.getQuery().toString().isEmpty()) {
                        mSearchView.onActionViewCollapsed();
                        showToolbarHome(true);
                    }
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters again only when the submitted text differs from the last query, since
                // onQueryTextChange has usually filtered it already; then the keyboard focus is
                // cleared.
                if (!searchString.equals(query)) {
                    searchString = query;
                    mAdapter.getFilter().filter(query);
                }
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke; performFiltering later replaces this raw value with
                // its trimmed, lowercased form.
                searchString = query;
                mAdapter.getFilter().filter(query);
                return true;
            }
        });
    }

    /**
     * Hides the home/up button while search is expanded and shows it again on collapse.
     */
    private void showToolbarHome(boolean show) {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.setDisplayShowHomeEnabled(show);
            supportBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * Both helpers do nothing before the menu exists.
     */
    private void hideOption(int id) {
        if (mMenu != null) mMenu.findItem(id).setVisible(false);
    }

    private void showOption(int id) {
        if (mMenu != null) mMenu.findItem(id).setVisible(true);
    }

    /**
     * Reads the persisted list through a new TinyDB on each call, so callers always see the last
     * saved state, not unsaved edits held in an open activity.
     */
    public static ArrayList<String> get(Context context) {
        return new TinyDB(context).getListString("whitelisted_apps");
    }

    /**
     * Example: for "com.device.faceunlock", the result is true if that name, PACKAGE_IRIS,
     * PACKAGE_SMARTFACE or the standard camera package is stored. The check below returns true for
     * any packageName whenever either of its two packages is stored.
     */
    public static boolean contains(Context context, String packageName) {
        ArrayList<String> whitelisted = get(context);
        if (whitelisted.contains(packageName)) return true;
        if (packageName.equals("com.device.faceunlock")
                && (whitelisted.contains(PACKAGE_IRIS)
                || whitelisted.contains(Utility.getStandardCameraPackageName(context))
                || whitelisted.contains(PACKAGE_SMARTFACE)))
            return true;
        if (whitelisted.contains("com.avast.android.mobilesecurity")
                || whitelisted.contains("com.oneplus.faceunlock"))
            return true;

        return false;
    }

    /**
     * True when no package is stored under the whitelist key.
     */
    public static boolean isEmpty(Context context) {
        return get(context).isEmpty();
    }

    /**
     * The synthetic face-unlock entry gets an explanation dialog. Other packages open
     * ActivityAppDisplay when hasPro is set, or show a toast otherwise.
     */
    private void showReportFor(String packageName) {
        if (isCG && packageName.equals("com.device.faceunlock")) {
            new CustomDialog(this).setTitle(getString(R.string.whitelist_app_faceUnlock_title))
                    .setMessage(getString(R.string.whitelist_app_faceUnlock_desc))
                    .setNegativeButton(R.string.close, null)
                    .show();
        } else {
            if (hasPro) {
                Intent intent = new Intent(this, ActivityAppDisplay.class);
                intent.putExtra("package", packageName);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the activity so inner classes and listeners can use it as a Context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Adapter for the mixed header, row and description list; it filters on label or package name
     * and toggles whitelist state per row.
     */
    private class WhitelistMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        private Context context;
        private LayoutInflater mInflater;
        /**
         * Both fields start as the same list; a filter result replaces only filteredItems, and an
         * empty query restores allItems.
         */
        private ArrayList<Item> allItems, filteredItems;

        // Design
        private int side, bottom;
        private float elevation;

        private WhitelistMainAdapter(Context context, ArrayList<Item> items) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
            this.allItems = items;
            filteredItems = items;

            // Side margin of 13dp and extra bottom space of 50dp, both converted to pixels once
            // and used by setBottomMargin.
            this.side = Utility.dpToInt(context, 13.0);
            this.bottom = Utility.dpToInt(context, 50.0);
            this.elevation = context.getResources().getDimension(R.dimen.card_elevation);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types come from Item.Type values, so any unmapped value throws.
            switch (viewType) {
                case Item.ID_SECTION:
                    return new HeaderViewHolder(mInflater.inflate(R.layout.adapter_whitelist_header, parent, false));
                case Item.ID_ROW:
                    return new RowViewHolder(mInflater.inflate(R.layout.adapter_whitelist_row, parent, false));
                case Item.ID_DESC:
                    return new DescViewHolder(mInflater.inflate(R.layout.fragment_description, parent, false));
                default:
                    throw new IllegalArgumentException("Invalid ViewType");
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            // Binds from filteredItems, so positions always refer to the current filter result.
            final Item item = filteredItems.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case Item.ID_SECTION:
                    HeaderViewHolder header = (HeaderViewHolder) holder;
                    header.title.setText(item.getTitle());
                    break;
                case Item.ID_ROW:
                    designRow(item, (RowViewHolder) holder);
                    break;
                case Item.ID_DESC:
                    final DescViewHolder desc = (DescViewHolder) holder;
                    desc.hintTitle.setText(item.getTitle());
                    desc.hintDescription.setText(item.getDesc());
                    // Closing stores false under the help key, so the next Search leaves out the
                    // description. This time it only collapses the view; the item stays in the
                    // list.
                    desc.hintClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tinyDB.putBoolean("help_whitelist", false);
                            Utility.Anim.collapse(desc.itemView);
                        }
                    });
            }
        }

        /**
         * Builds highlighted label and package texts, sets the lock state, decides the card shape
         * and margin, and wires the report and lock taps.
         */
        private void designRow(Item item, final RowViewHolder holder) {
            final App app = item.getApp();

            final String label = app.getLabel();
            SpannableString labelText = new SpannableString(label);
            // Only the first match is highlighted. Example: label "Camera" with searchString "cam"
            // gives indexOf 0, so characters 0 to 3 are coloured.
            if (!searchString.isEmpty() && label.toLowerCase().contains(searchString)) {
                int i = label.toLowerCase().indexOf(searchString);
                labelText.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                        i, i + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            final String packageName = app.getPackageName();
            SpannableString packageNameText = new SpannableString(packageName);
            if (!searchString.isEmpty() && packageName.toLowerCase().contains(searchString)) {
                int i = packageName.toLowerCase().indexOf(searchString);
                packageNameText.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                        i, i + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.icon.setImageDrawable(app.getIcon());
            holder.title.setText(labelText);
            holder.subtitle.setText(packageNameText);

            // An unlocked red icon marks a whitelisted app, and a locked green icon marks one that
            // is not.
            holder.lock.setImageResource(app.isWhitelisted() ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);
            holder.lock.setColorFilter(ContextCompat.getColor(context, app.isWhitelisted() ? R.color.accentRed : R.color.accentGreen), PorterDuff.Mode.SRC_IN);

            // The bottom card shape and hidden divider apply to section-final rows, and while
            // filtering also to the last row of the results, since the filtered list has no
            // section ends.
            holder.itemView.setBackgroundResource((item.isLast() || (!searchString.isEmpty() && holder.getAdapterPosition() == getItemCount() - 1)) ? R.drawable.item_bottom : R.drawable.item_middle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) holder.itemView.setElevation(elevation);
            holder.divider.setVisibility((item.isLast() || (!searchString.isEmpty() && holder.getAdapterPosition() == getItemCount() - 1)) ? View.INVISIBLE : View.VISIBLE);
            // The last row in the list gets the extra bottom margin; every other row gets zero.
            setBottomMargin(holder.itemView, holder.getAdapterPosition() >= getItemCount() - 1 ? bottom : 0);

            holder.report.setImageResource(app.getPackageName().equals("com.device.faceunlock") ? R.drawable.vector_info : R.drawable.vector_report);
            // When hasPro is false, the report icon is dimmed to 0.3 alpha.
            holder.report.setAlpha(hasPro ? Utility.getFloatAttribute(context, R.attr.alphaSecondary) : 0.3f);

            holder.report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportFor(app.getPackageName());
                }
            });

            // The listener holds this row's App and holder, so a tap changes the same object shown
            // in the row.
            holder.lock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    whiteList(app, holder);
                }
            });
        }

        /**
         * Toggles an app in the shared whitelisted list and updates the row icon in place, with no
         * rebind. Each change is shown as a toast and written to the log file.
         */
        private void whiteList(App app, RowViewHolder holder) {
            if (app.isWhitelisted()) {
                // remove returns false when the package is not in the list, which leads to the
                // error toast instead.
                if (whitelisted.remove(app.getPackageName())) {
                    app.setWhitelisted(false);
                    holder.lock.setImageResource(R.mipmap.ic_whitelist_lock);
                    holder.lock.setColorFilter(ContextCompat.getColor(context, R.color.accentGreen), PorterDuff.Mode.SRC_IN);
                    holder.lock.startAnimation(Utility.Anim.lockRotation());
                    Toast.makeText(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_removed), app.getLabel()), Toast.LENGTH_LONG).show();
                    Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_removed), app.getLabel()));
                } else {
                    Toast.makeText(context, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without hasPro, adding is blocked for every app, except the standard camera
                // package when isCG is set. Blocked adds show an upgrade dialog when isCG is set
                // and a toast otherwise.
                if (!hasPro && (!isCG || !app.getPackageName().equals(Utility.getStandardCameraPackageName(context)))) {
                    if (isCG) {
                        new CustomDialog(context)
                                .setTitle(getString(R.string.whitelist_dialog_title))
                                .setMessage(getString(R.string.whitelist_dialog_desc))
                                .setPositiveButton(R.string.dialog_inapp_action_upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(context, ActivityInApp.class));
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    } else {
                        Toast.makeText(context, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Adds to the in-memory list only; the change is stored by onPause.
                    if (whitelisted.add(app.getPackageName())) {
                        app.setWhitelisted(true);
                        holder.lock.setImageResource(R.mipmap.ic_whitelist_unlock);
                        holder.lock.setColorFilter(ContextCompat.getColor(context, R.color.accentRed), PorterDuff.Mode.SRC_IN);
                        holder.lock.startAnimation(Utility.Anim.lockRotation());
                        Toast.makeText(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_added), app.getLabel()), Toast.LENGTH_LONG).show();
                        Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_added), app.getLabel()));
                    } else {
                        Toast.makeText(context, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Replaces the layout params on every bind with full width, the side margins and the given
         * bottom margin.
         */
        private void setBottomMargin(View view, int bottomMargin) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(side, 0, side, bottomMargin);
            view.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the int value of the item's Type.
            return filteredItems.get(position).getType().toInt();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created per call; performFiltering runs on a worker thread and
            // publishResults runs on the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Normalising here makes both matching and highlighting case-insensitive and
                    // ignore leading and trailing spaces.
                    searchString = charSequence.toString().trim().toLowerCase();

                    ArrayList<Item> filtered;
                    // An empty query restores the full sectioned list, including headers and the
                    // description.
                    if (searchString.isEmpty())
                        filtered = allItems;
                    else {
                        filtered = new ArrayList<>();
                        for (Item item : allItems) {
                            // Only rows are kept; headers and the description are dropped because
                            // they have no App.
                            if (item.isRow() && (item.getApp().getLabel().toLowerCase().contains(searchString)
                                    || item.getApp().getPackageName().toLowerCase().contains(searchString)))
                                filtered.add(item);
                        }

                        // A count header is added only when something matched. Example: 3 matches
                        // give a header built from 3, followed by the 3 rows, so getItemCount
                        // returns 4.
                        if (!filtered.isEmpty())
                            filtered.add(0, Item.createHeader(String.format(Locale.getDefault(), getString(R.string.whitelist_header_appsFound), filtered.size())));
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filtered;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Swapping the list and calling notifyDataSetChanged rebinds every visible row
                    // with the new searchString.
                    filteredItems = (ArrayList<Item>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Holds the title view of a section header.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }
        }

        /**
         * Holds the icon, label, package name, lock toggle, report button and divider of an app
         * row.
         */
        private class RowViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon, lock;
            private TextView title, subtitle;
            private AppCompatImageView report;
            private View divider;

            private RowViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                lock = itemView.findViewById(R.id.lock);
                report = itemView.findViewById(R.id.report);
                divider = itemView.findViewById(R.id.divider);
            }
        }

        /**
         * Holds the help card, and adds the whitelist-specific explanation layout into its views
         * container.
         */
        private class DescViewHolder extends RecyclerView.ViewHolder {
            private TextView hintTitle, hintDescription;
            private ImageView hintClose;

            private DescViewHolder(View itemView) {
                super(itemView);
                hintTitle = itemView.findViewById(R.id.title);
                hintClose = itemView.findViewById(R.id.hintClose);
                hintDescription = itemView.findViewById(R.id.description);

                LinearLayout mViews = itemView.findViewById(R.id.views);
                mViews.setVisibility(View.VISIBLE);
                mViews.addView(mInflater.inflate(R.layout.fragment_description_whitelist, null));
            }
        }
    }

    /**
     * One list entry: a header with a title, an app row with an App, or a description with title
     * and text. Which fields are set depends on the factory used.
     */
    private static class Item {
        private static final int ID_SECTION = 0;
        private static final int ID_ROW = 1;
        private static final int ID_DESC = 3;

        private Type type;
        private String title, desc;
        private App app;

        /**
         * Set only by Search on the final item of each section; designRow reads it to pick the
         * bottom shape.
         */
        private boolean last = false;

        private static Item createHeader(String title) {
            Item section = new Item();
            section.type = Type.Section;
            section.title = title;
            return section;
        }

        private static Item createRow(App app) {
            Item row = new Item();
            row.type = Type.Row;
            row.app = app;
            return row;
        }

        private static Item createDesc(String title, String desc) {
            Item description = new Item();
            description.type = Type.Desc;
            description.title = title;
            description.desc = desc;
            return description;
        }

        private Type getType() {
            return type;
        }

        private App getApp() {
            return app;
        }

        private String getTitle() {
            return title;
        }

        private String getDesc() {
            return desc;
        }

        private boolean isRow() {
            return type == Type.Row;
        }

        private boolean isLast() {
            return last;
        }

        /**
         * Maps each kind to the int used as the RecyclerView view type.
         */
        private enum Type {
            Section(ID_SECTION),
            Row(ID_ROW),
            Desc(ID_DESC);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int toInt() {
                return value;
            }
        }
    }
}
