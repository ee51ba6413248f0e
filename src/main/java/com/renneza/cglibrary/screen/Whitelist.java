/*
 * Shows the device's installed apps, except this one, in a searchable list split into sections,
 * where the user can add package names to a stored whitelist or remove them. onCreate loads the
 * saved list, then the Search task reads and sorts apps off the main thread and groups them into
 * whitelisted, recommended and installed sections built from WhiteListItem entries.
 * WhitelistMainAdapter keeps that full list and swaps in filtered copies as the SearchView query
 * changes; it shares searchString with the activity for highlighting. Lock taps edit the in-memory
 * whitelisted list, which onPause writes back under "whitelisted_apps".
 */
package com.renneza.cglibrary.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.cameraguardproject.Animations;
import com.renneza.cameraguardproject.App;
import com.renneza.cameraguardproject.Permission;
import com.renneza.cameraguardproject.TinyDB;
import com.renneza.cameraguardproject.Utility;
import com.renneza.cglibrary.AppDisplay;
import com.renneza.cglibrary.Logfile;
import com.renneza.cglibrary.general.ThisAppCompatActivity;
import com.renneza.mglibrary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class Whitelist extends ThisAppCompatActivity {

    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_THREEMA = "ch.threema.app";
    public static final String PACKAGE_IRIS = "com.samsung.android.server.iris";
    public static final String PACKAGE_SMARTFACE = "com.samsung.android.smartface";
    /**
     * Package names shown in the recommended section unless already whitelisted. It is static, so
     * it is shared across instances, and initOnCreate appends the default capture app to it on
     * each create.
     */
    private static final ArrayList<String> recommended = new ArrayList<>(Arrays.asList("com.skype.raider", PACKAGE_WHATSAPP, "org.thoughtcrime.securesms", PACKAGE_THREEMA, "org.telegram.messenger", "com.sec.android.app.voicenote", "com.sec.android.app.camera", "com.android.camera"));
    /**
     * In-memory copy of the stored whitelist. Search reads it to place apps, lock taps change it,
     * and onPause saves it.
     */
    private ArrayList<String> whitelisted;
    /**
     * Kept so finish can cancel the loader while it is still running.
     */
    private Search mSearch;

    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private RecyclerView mRecyclerView;
    private WhitelistMainAdapter mAdapter;

    private SearchView mSearchView;
    /**
     * Current query, trimmed and lower-cased once the filter has run. Row binding reads it to pick
     * highlight ranges and to decide which row is drawn as first.
     */
    private String searchString = "";
    private Menu mMenu;

    /**
     * Non-system apps that are neither whitelisted nor recommended; used for the installed section
     * when "system_apps2" is false.
     */
    private ArrayList<WhiteListItem> allApps = new ArrayList<>();
    /**
     * Every app that is neither whitelisted nor recommended, system apps included; used when
     * "system_apps2" is true.
     */
    private ArrayList<WhiteListItem> installedApps = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);
        initToolbar();
        initOnCreate();
    }

    private void initOnCreate() {
        mProgressBar = findViewById(R.id.mProgressBar);
        mLoadingText = findViewById(R.id.mLoadingText);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        // With no item animator, the notifyDataSetChanged calls from filtering swap rows without
        // change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Must be loaded before Search starts, because doInBackground checks each package against
        // it to choose its section.
        whitelisted = tinyDB.getListString("whitelisted_apps");
        // Adds the resolved default capture app so it lands in the recommended group.
        recommended.add(getStandardCameraPackageName(this));

        // The hint is shown only while usage stats permission is missing.
        findViewById(R.id.mHint).setVisibility(Permission.hasUsageStatsPermission(this) ? View.GONE : View.VISIBLE);

        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        mSearch = new Search();
        // Loading runs asynchronously; the list stays empty and search stays hidden until
        // onPostExecute.
        mSearch.execute();
    }

    @Override
    public void onBackPressed() {
        // An expanded search box is collapsed first, so Back leaves the screen only when the box
        // is already closed.
        if (!mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            setToolbar(true);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so lock toggles persist even if the screen never resumes.
        tinyDB.putListString("whitelisted_apps", whitelisted);

        // The stored "delay" is 800 when the whitelist is empty and 40 otherwise. It is recomputed
        // on each pause, so it follows the list as last edited.
        if (whitelisted.isEmpty())
            tinyDB.putInt("delay", 800);
        else
            tinyDB.putInt("delay", 40);
    }

    @Override
    public void finish() {
        super.finish();
        // Stops the package scan if the screen closes before loading ends.
        if (mSearch != null) {
            mSearch.cancel(true);
        }
    }

    private void initToolbar() {
        Toolbar mToolbar = findViewById(R.id.mToolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        setToolbar(true);
    }

    /**
     * Called with false while the search box is expanded, which hides the home/up arrow; called
     * with true again on collapse.
     */
    private void setToolbar(boolean showBack) {
        final ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(showBack);
            mActionBar.setDisplayHomeAsUpEnabled(showBack);
        }
    }

    /**
     * Both helpers do nothing until onCreateOptionsMenu has stored the menu. findItem's result is
     * used directly, so the id must exist in menu_whitelist.
     */
    private void hideOption(int id) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(id);
            item.setVisible(false);
        }
    }

    private void showOption(int id) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(id);
            item.setVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_whitelist, menu);
        initSearchView(menu);
        mMenu = menu;
        // Search stays hidden until loading ends, because mAdapter is null before then and the
        // query listeners call mAdapter.getFilter().
        hideOption(R.id.action_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void initSearchView(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) item.getActionView();
        // Integer.MAX_VALUE lets the expanded field take the full toolbar width.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint) + "...");
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setToolbar(true);
                // Returning false lets SearchView carry out its default close handling after the
                // back arrow is restored.
                return false;
            }
        });
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToolbar(false);
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with an empty query collapses the box and brings back the arrow; a
                // non-empty query keeps it open so results stay visible.
                if (!hasFocus) {
                    if (mSearchView.getQuery().toString().isEmpty()) {
                        mSearchView.onActionViewCollapsed();
                        setToolbar(true);
                    }
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting refilters only when the text differs from the last query; clearFocus
                // then drops focus from the field.
                if (!searchString.equals(query)) {
                    searchString = query;
                    mAdapter.getFilter().filter(query);
                }
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters. performFiltering later overwrites searchString with
                // the trimmed, lower-cased form.
                searchString = newText;
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    /**
     * The PACKAGE_IRIS and PACKAGE_SMARTFACE packages count as non-system even when FLAG_SYSTEM is
     * set, so they are listed with ordinary apps.
     */
    public boolean isSystemPackage(ApplicationInfo applicationInfo) {
        if (applicationInfo.packageName.equals(PACKAGE_IRIS) || applicationInfo.packageName.equals(PACKAGE_SMARTFACE))
            return false;
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Defaults isApp to true, so the permission must be granted and not only requested.
     */
    public static boolean hasMicroPermission(Context context, String packageName) {
        return hasMicroPermission(context, packageName, true);
    }

    /**
     * With isApp true, returns whether RECORD_AUDIO is both requested and granted; with false,
     * whether it is requested. The two named packages always give true, as does a package with a
     * null requestedPermissions array or one whose retried lookup also throws.
     */
    public static boolean hasMicroPermission(Context context, String packageName, boolean isApp) {
        if (packageName.equals("com.device.faceunlock"))
            return true;

        if (packageName.equals(PACKAGE_THREEMA))
            return true;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null) {
                if (isApp) {
                    if (Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO)) {
                        // requestedPermissionsFlags runs parallel to requestedPermissions. If
                        // RECORD_AUDIO is the third entry, index 2 selects its grant bits.
                        int index = Arrays.asList(packageInfo.requestedPermissions).indexOf(Manifest.permission.RECORD_AUDIO);
                        // Only counts if the permission is actually granted
                        return (packageInfo.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                    }
                    return false;
                } else {
                    return Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO);
                }
            }
            // Reached only when the package requests no permissions at all.
            return true;
        } catch (Exception e) {
            // Retry with the requested permissions only
            try {
                // The retry repeats the same query and ignores grant state. Any further exception,
                // including a null permission array here, falls through to true.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                return Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO);
            } catch (Exception e2) {
                return true;
            }
        }
    }

    /**
     * Reads fresh from storage on each call, so it reflects only what onPause has saved, not
     * unsaved toggles from an open screen.
     */
    public static boolean contains(Context context, String packageName) {
        return new TinyDB(context).getListString("whitelisted_apps").contains(packageName);
    }

    /**
     * Like contains, this sees only the saved list.
     */
    public static boolean isEmpty(Context context) {
        return new TinyDB(context).getListString("whitelisted_apps").size() == 0;
    }

    /**
     * Finds the package of the activity that would handle ACTION_IMAGE_CAPTURE. No handler (a null
     * resolve, caught as an exception) and a resolve to the platform package "android" both fall
     * back to "com.android.camera".
     */
    public static String getStandardCameraPackageName(Context context) {
        String packageName;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            packageName = intent.resolveActivity(context.getPackageManager()).getPackageName();
        } catch (Exception e) {
            packageName = "com.android.camera";
        }
        try {
            if (packageName.equals("android")) {
                packageName = "com.android.camera";
            }
        } catch (Exception ignore) {
        }
        return packageName;
    }

    /**
     * Opens AppDisplay with the "packagename" extra only when hasPro is set; otherwise shows the
     * pro-only toast.
     */
    private void showReportFor(String packageName) {
        if (hasPro) {
            Intent intent = new Intent(this, AppDisplay.class);
            intent.putExtra("packagename", packageName);
            startActivity(intent);
        } else {
            Toast.makeText(Whitelist.this, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * doInBackground runs on a worker thread and fills three local lists plus the activity's
     * allApps and installedApps. The pre, progress and post callbacks run on the UI thread and are
     * the only steps that touch views.
     */
    private class Search extends AsyncTask<Void, String, Void> {

        private ArrayList<WhiteListItem> allItems = new ArrayList<>();
        private ArrayList<WhiteListItem> recommendedApps = new ArrayList<>();
        private ArrayList<WhiteListItem> whitelistedApps = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingText.setText(getString(R.string.preparing_apps));
            mLoadingText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final PackageManager packageManager = getPackageManager();
            int count = 0;
            // Sorted by label with DisplayNameComparator. Each section keeps this order, so every
            // section is alphabetical.
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Collections.sort(installedApplications, new ApplicationInfo.DisplayNameComparator(packageManager));
            for (ApplicationInfo applicationInfo : installedApplications) {
                // This app is skipped, but count still rises for it so the percentage reaches 100.
                if (!applicationInfo.packageName.equals(getPackageName())) {
                    try {
                        String name = packageManager.getApplicationLabel(applicationInfo).toString();
                        Drawable icon = packageManager.getApplicationIcon(applicationInfo);
                        // Each App starts with an empty permission array and both flags false; the
                        // branches below set the flags.
                        App app = new App(applicationInfo, name, icon, new String[0], false, false);

                        // Order of tests gives precedence: whitelisted, then recommended, then
                        // system. A non-system app that is in neither list goes into both allApps
                        // and installedApps as separate WhiteListItem objects, so setting first on
                        // one list does not mark the other.
                        if (whitelisted.contains(applicationInfo.packageName)) {
                            app.setWhitelisted(true);
                            whitelistedApps.add(WhiteListItem.createRow(app));
                        } else if (recommended.contains(app.getPackageName())) {
                            recommendedApps.add(WhiteListItem.createRow(app));
                        } else if (isSystemPackage(applicationInfo)) {
                            app.setSystem(true);
                            installedApps.add(WhiteListItem.createRow(app));
                        } else {
                            allApps.add(WhiteListItem.createRow(app));
                            installedApps.add(WhiteListItem.createRow(app));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                count++;
                // For example, 37 of 150 packages gives 24.67, rounded to 25, and "25%" is
                // formatted into the loading text.
                long percentage = Math.round(((double) count / (double) installedApplications.size()) * 100);
                publishProgress(String.format(Locale.getDefault(), getString(R.string.loading_apps), String.valueOf(percentage) + "%"));
            }

            // The description card heads the list until the user dismisses it, which stores false
            // under "help_whitelist".
            if (tinyDB.getBoolean("help_whitelist", true))
                allItems.add(0, WhiteListItem.createDesc(getString(R.string.sidebar_menu_title_whitelist), getString(R.string.help_desc_whitelist)));

            // Each section is built the same way: mark the first row, put a header in front, and
            // replace the last row with a Bottom item for the same App. So [A, B, C] becomes
            // [header, A(first), B, Bottom(C)]. A lone row loses its first flag when it is
            // replaced.
            if (whitelistedApps.size() > 0) {
                whitelistedApps.get(0).first = true;
                whitelistedApps.add(0, WhiteListItem.createSection(getString(R.string.whitelisted_apps)));
                App app = whitelistedApps.get(whitelistedApps.size() - 1).getApp();
                whitelistedApps.remove(whitelistedApps.size() - 1);
                whitelistedApps.add(WhiteListItem.createRowBottom(app));
                allItems.addAll(whitelistedApps);
            }

            if (recommendedApps.size() > 0) {
                recommendedApps.get(0).first = true;
                recommendedApps.add(0, WhiteListItem.createSection(getString(R.string.recommended_apps)));
                App app = recommendedApps.get(recommendedApps.size() - 1).getApp();
                recommendedApps.remove(recommendedApps.size() - 1);
                recommendedApps.add(WhiteListItem.createRowBottom(app));
                allItems.addAll(recommendedApps);
            }

            // The installed header is added even when the chosen list is empty.
            allItems.add(WhiteListItem.createSection(getString(R.string.installed_apps)));
            // "system_apps2" chooses between installedApps, which includes system apps, and
            // allApps.
            if (tinyDB.getBoolean("system_apps2", false)) {
                if (installedApps.size() > 0) {
                    installedApps.get(0).first = true;
                    App app = installedApps.get(installedApps.size() - 1).getApp();
                    installedApps.remove(installedApps.size() - 1);
                    installedApps.add(WhiteListItem.createRowBottom(app));
                    allItems.addAll(installedApps);
                }
            } else {
                if (allApps.size() > 0) {
                    allApps.get(0).first = true;
                    App app = allApps.get(allApps.size() - 1).getApp();
                    allApps.remove(allApps.size() - 1);
                    allApps.add(WhiteListItem.createRowBottom(app));
                    allItems.addAll(allApps);
                }
            }
            // A trailing spacer always ends the unfiltered list.
            allItems.add(WhiteListItem.createSpacer());
            // The adapter is built here but attached to the RecyclerView in onPostExecute, on the
            // main thread.
            mAdapter = new WhitelistMainAdapter(Whitelist.this, allItems);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            mLoadingText.setText(strings[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Showing search only now keeps the query listeners from reaching a null mAdapter.
            showOption(R.id.action_search);
            mRecyclerView.setAdapter(mAdapter);
            mLoadingText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * normal holds the full unfiltered list and mWhiteListItems holds what is displayed. Both
     * start as the same list object; filtering replaces only mWhiteListItems.
     */
    private class WhitelistMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        private ArrayList<WhiteListItem> mWhiteListItems;
        private ArrayList<WhiteListItem> normal;
        private LayoutInflater mInflater;
        private Context context;

        private WhitelistMainAdapter(Context context, ArrayList<WhiteListItem> whiteListItems) {
            this.context = context;
            normal = whiteListItems;
            mWhiteListItems = whiteListItems;
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is Type.toInt(). ID_ROW and ID_ROW_BOTTOM share RowViewHolder but
            // inflate different layouts; any other value throws.
            switch (viewType) {
                case WhiteListItem.ID_SECTION:
                    return new SectionViewHolder(mInflater.inflate(R.layout.adapter_whitelist_section, parent, false));
                case WhiteListItem.ID_ROW:
                    return new RowViewHolder(mInflater.inflate(R.layout.adapter_whitelist_row, parent, false));
                case WhiteListItem.ID_SPACER:
                    return new SpacerViewHolder(mInflater.inflate(R.layout.adapter_whitelist_spacer, parent, false));
                case WhiteListItem.ID_DESC:
                    return new DescViewHolder(mInflater.inflate(R.layout.fragment_description_whitelist, parent, false));
                case WhiteListItem.ID_ROW_BOTTOM:
                    return new RowViewHolder(mInflater.inflate(R.layout.adapter_whitelist_row_bottom, parent, false));

                default:
                    throw new IllegalArgumentException("Invalid ViewType");
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int viewPosition) {
            WhiteListItem whiteListItem = mWhiteListItems.get(viewPosition);
            switch (getItemViewType(viewPosition)) {
                case WhiteListItem.ID_SPACER:
                    break;

                case WhiteListItem.ID_SECTION:
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                    sectionViewHolder.mTitle.setText(whiteListItem.getTitle());
                    // The section's info icon is always hidden here.
                    sectionViewHolder.mInfo.setVisibility(View.GONE);
                    break;

                case WhiteListItem.ID_ROW:
                    designRow(whiteListItem, holder, viewPosition);

                    boolean first = false;
                    // With no query, first comes from the item's flag. With a query, the row at
                    // position 1 is first, just under the "apps found" header.
                    if ((searchString.isEmpty() && whiteListItem.first) || (!searchString.isEmpty() && viewPosition == 1))
                        first = true;

                    RowViewHolder v = ((RowViewHolder) holder);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        boolean finalFirst = first;
                        v.itemView.setOutlineProvider(new ViewOutlineProvider() {
                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // The outline drops one dp from the bottom of every plain row, and
                                // one dp from the top of a first row. Bottom rows get no outline
                                // provider in this method.
                                outline.setRect(0, finalFirst ? Utility.dpToInt(context, 1) : 0, view.getWidth(), view.getHeight() - Utility.dpToInt(context, 1));
                            }
                        });
                    }
                    break;

                case WhiteListItem.ID_DESC:
                    DescViewHolder d = ((DescViewHolder) holder);
                    d.mHintTitle.setText(whiteListItem.getTitle());
                    d.mHintDesc.setText(whiteListItem.getDesc());
                    // Dismissing stores "help_whitelist" as false so the next load omits the card,
                    // and collapses it now; the item stays in the adapter's list.
                    d.mHintClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tinyDB.putBoolean("help_whitelist", false);
                            Utility.collapse(d.mHint);
                        }
                    });
                    break;

                case WhiteListItem.ID_ROW_BOTTOM:
                    designRow(whiteListItem, holder, viewPosition);
                    break;
            }
        }

        /**
         * Only the first occurrence of searchString is colored with the accent color, in both
         * label and package name. The test uses the lower-cased text, so matching ignores case.
         * For example, label "Camera" with query "me" gives from = 2, so characters 2 to 4 are
         * colored.
         */
        private void designRow(final WhiteListItem whiteListItem, final RecyclerView.ViewHolder holder, int viewPosition) {
            final RowViewHolder v = (RowViewHolder) holder;
            final App app = whiteListItem.getApp();
            final String name = app.getName();
            SpannableString spannedName = new SpannableString(name);
            if (!searchString.isEmpty() && name.toLowerCase().contains(searchString)) {
                int from = name.toLowerCase().indexOf(searchString);
                spannedName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), from, from + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            String packageName = app.getPackageName();
            SpannableString spannedPackageName = new SpannableString(packageName);
            if (!searchString.isEmpty() && packageName.toLowerCase().contains(searchString)) {
                int from = packageName.toLowerCase().indexOf(searchString);
                spannedPackageName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), from, from + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            v.appIcon.setImageDrawable(app.getIcon());
            v.mTitle.setText(spannedName);
            v.mSubtitle.setText(spannedPackageName);
            // The unlock icon marks whitelisted apps and the lock icon marks the rest.
            v.mLock.setImageResource(app.isWhitelisted() ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);

            // Without pro, the report button loses its background and is dimmed to 0.3 alpha. It
            // stays clickable, and showReportFor then shows the pro-only toast.
            if (!hasPro)
                v.mReport.setBackgroundResource(0);
            // "com.device.faceunlock" gets an info icon instead of the report icon.
            v.mReport.setImageResource(app.getPackageName().equals("com.device.faceunlock") ? R.mipmap.ic_info_outline : R.mipmap.ic_report);
            v.mReport.setAlpha(hasPro ? 1f : 0.3f);
            v.mReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportFor(app.getPackageName());
                }
            });
            // The listeners capture this bind's App and holder and are replaced on each rebind.
            v.mLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    whiteList(app, v);
                }
            });
        }

        /**
         * Removing needs no pro but adding does. The boolean from the list call chooses between
         * the success toast plus log entry and the error toast. Changes stay in memory until
         * onPause, and the row keeps its section until the list is rebuilt.
         */
        private void whiteList(App app, RowViewHolder v) {
            if (app.isWhitelisted()) {
                if (whitelisted.remove(app.getPackageName())) {
                    app.setWhitelisted(false);
                    v.mLock.setImageResource(R.mipmap.ic_whitelist_lock);
                    v.mLock.startAnimation(Animations.lockRotation());
                    Toast.makeText(context, String.format(Locale.getDefault(), getString(R.string.whitelist_panel_status_removed_long), app.getName()), Toast.LENGTH_LONG).show();
                    Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_panel_status_removed_long), app.getName()));
                } else {
                    Toast.makeText(context, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            } else if (hasPro) {
                if (whitelisted.add(app.getPackageName())) {
                    app.setWhitelisted(true);
                    v.mLock.setImageResource(R.mipmap.ic_whitelist_unlock);
                    v.mLock.startAnimation(Animations.lockRotation());
                    Toast.makeText(context, String.format(Locale.getDefault(), getString(R.string.whitelist_panel_status_added_long), app.getName()), Toast.LENGTH_LONG).show();
                    Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_panel_status_added_long), app.getName()));
                } else {
                    Toast.makeText(context, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, getString(R.string.only_pro), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return mWhiteListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mWhiteListItems.get(position).getType().toInt();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created per call. performFiltering runs on a worker thread and also
            // writes searchString, which binding reads.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String queryString = charSequence.toString().trim().toLowerCase();
                    searchString = queryString;

                    ArrayList<WhiteListItem> filteredList;
                    // An empty query restores the full list, including headers, description and
                    // spacer.
                    if (queryString.isEmpty()) {
                        filteredList = normal;
                    } else {
                        filteredList = new ArrayList<>();
                        for (WhiteListItem item : normal) {
                            // Only app rows are matched, by label or package name and ignoring
                            // case; headers, description and spacer are dropped. Bottom rows
                            // become plain rows so that only the last match uses the bottom
                            // layout.
                            if (item.isRow() || item.isRowBottom()) {
                                if (item.getApp().getName().toLowerCase().contains(queryString) || item.getApp().getPackageName().toLowerCase().contains(queryString)) {
                                    if (item.isRow())
                                        filteredList.add(item);
                                    else
                                        filteredList.add(WhiteListItem.createRow(item.getApp()));
                                }
                            }
                        }

                        if (!filteredList.isEmpty()) {
                            // The count is taken before the header is inserted. Three matches give
                            // "apps found" with 3, then [header, row, row, Bottom, spacer]. No
                            // matches leave the list empty, so nothing is shown.
                            filteredList.add(0, WhiteListItem.createSection(String.format(Locale.getDefault(), getString(R.string.apps_found), filteredList.size())));
                            App app = filteredList.get(filteredList.size() - 1).getApp();
                            filteredList.remove(filteredList.size() - 1);
                            filteredList.add(WhiteListItem.createRowBottom(app));
                            filteredList.add(WhiteListItem.createSpacer());
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the main thread; the displayed list is replaced and fully redrawn.
                    mWhiteListItems = (ArrayList<WhiteListItem>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            private TextView mTitle;
            private ImageView mInfo;

            private SectionViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.mTitle);
                mInfo = itemView.findViewById(R.id.mInfo);
            }
        }

        /**
         * Used for both row layouts, so both must contain these view ids.
         */
        public class RowViewHolder extends RecyclerView.ViewHolder {
            private ImageView appIcon;
            private ImageView mReport;
            private ImageView mLock;
            private TextView mTitle;
            private TextView mSubtitle;
            public View divider;

            private RowViewHolder(View itemView) {
                super(itemView);
                appIcon = itemView.findViewById(R.id.appIcon);
                mReport = itemView.findViewById(R.id.mReport);
                mLock = itemView.findViewById(R.id.mLock);
                mTitle = itemView.findViewById(R.id.mTitle);
                mSubtitle = itemView.findViewById(R.id.mSubtitle);
                divider = itemView.findViewById(R.id.divider);
            }
        }

        private class SpacerViewHolder extends RecyclerView.ViewHolder {
            private SpacerViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class DescViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout mHint;
            private ImageView mHintClose;
            private TextView mHintTitle;
            private TextView mHintDesc;

            private DescViewHolder(View itemView) {
                super(itemView);
                mHint = itemView.findViewById(R.id.mHint);
                mHintClose = itemView.findViewById(R.id.mHintClose);
                mHintTitle = itemView.findViewById(R.id.mHintTitle);
                mHintDesc = itemView.findViewById(R.id.mHintDesc);
            }
        }
    }

    /**
     * One entry of the list. The type decides which fields apply: app for Row and Bottom, title
     * for Section and Desc, and desc for Desc only.
     */
    public static class WhiteListItem {
        /**
         * These ints are the RecyclerView view types; Type maps each enum value to one of them
         * through toInt.
         */
        public static final int ID_SECTION = 0;
        public static final int ID_ROW = 1;
        public static final int ID_SPACER = 2;
        public static final int ID_DESC = 3;
        public static final int ID_ROW_BOTTOM = 4;

        public static WhiteListItem createSpacer() {
            WhiteListItem whiteListItem = new WhiteListItem();
            whiteListItem.type = Type.Spacer;
            return whiteListItem;
        }

        public static WhiteListItem createSection(String title) {
            WhiteListItem whiteListItem = new WhiteListItem();
            whiteListItem.type = Type.Section;
            whiteListItem.title = title;
            return whiteListItem;
        }

        public static WhiteListItem createRow(App app) {
            WhiteListItem whiteListItem = new WhiteListItem();
            whiteListItem.type = Type.Row;
            whiteListItem.app = app;
            return whiteListItem;
        }

        public static WhiteListItem createRowBottom(App app) {
            WhiteListItem whiteListItem = new WhiteListItem();
            whiteListItem.type = Type.Bottom;
            whiteListItem.app = app;
            return whiteListItem;
        }

        public static WhiteListItem createDesc(String title, String desc) {
            WhiteListItem whiteListItem = new WhiteListItem();
            whiteListItem.type = Type.Desc;
            whiteListItem.title = title;
            whiteListItem.desc = desc;
            return whiteListItem;
        }

        public enum Type {
            Section(WhiteListItem.ID_SECTION),
            Row(WhiteListItem.ID_ROW),
            Spacer(WhiteListItem.ID_SPACER),
            Desc(WhiteListItem.ID_DESC),
            Bottom(WhiteListItem.ID_ROW_BOTTOM),
            ;

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int toInt() {
                return value;
            }
        }

        private Type type;
        private App app;
        private String title;
        private String desc;
        /**
         * Marks the top row of a section in the unfiltered list. The outer class sets it directly,
         * and binding reads it only while no query is active.
         */
        private boolean first = false;

        public Type getType() {
            return type;
        }

        public App getApp() {
            return app;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public boolean isRow() {
            return type == Type.Row;
        }

        public boolean isRowBottom() {
            return type == Type.Bottom;
        }
    }
}
