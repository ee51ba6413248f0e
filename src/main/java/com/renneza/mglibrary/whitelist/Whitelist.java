/*
 * Lists installed apps other than this one, with whitelisted packages first, and lets users for
 * whom isPro or boughtPacket1 holds add or remove packages from the whitelist. onCreate wires the
 * views and starts a SearchApps task. On a background thread it splits installed packages into
 * whitelisted and other apps, sorts each group by name and builds a ListViewAdapter, which
 * onPostExecute then attaches. System apps appear only on request or when whitelisted. The
 * in-memory whitelisted list is loaded once in initOnCreate, read by the task and the adapter,
 * changed by row taps, and written back only in onPause.
 */
package com.renneza.mglibrary.whitelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renneza.mglibrary.Animations;
import com.renneza.mglibrary.InApp;
import com.renneza.mglibrary.MyApplication;
import com.renneza.mglibrary.R;
import com.renneza.mglibrary.TinyDB;
import com.renneza.mglibrary.intelligence.DeepDetective;
import com.renneza.mglibrary.intelligence.DeepDetectiveService;
import com.renneza.mglibrary.intelligence.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Whitelist extends MyApplication {
    private TextView currently_whitelisted;
    private ListView listView;
    private ListViewAdapter listViewAdapter;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Package names currently whitelisted; shared by SearchApps, the adapter and the row toggle,
     * and saved back to storage only in onPause.
     */
    private ArrayList<String> whitelisted;
    private ImageView options;
    private RelativeLayout status;

    private boolean hinweisShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_whitelist);

        initOnCreate();

        // The first load shows the progress dialog and leaves out system apps unless they are
        // whitelisted.
        startSearch(true, false);
    }

    private void initOnCreate() {
        status = findViewById(R.id.status);

        currently_whitelisted = findViewById(R.id.currently_whitelisted);
        listView = findViewById(R.id.listView);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        options = findViewById(R.id.options);

        whitelisted = tinyDB.getListString("whitelisted_apps");

        pullToRefresh.setColorSchemeResources(R.color.colorAccent);

        // Both stay hidden until SearchApps.onPostExecute has filled the list and the header text.
        currently_whitelisted.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disabled so rows cannot be tapped while the refresh runs; onPostExecute enables
                // it again. No progress dialog here because the swipe spinner already shows
                // progress until setRefreshing(false).
                listView.setEnabled(false);
                startSearch(false, false);
            }
        });

        final PopupMenu pum = new PopupMenu(getApplicationContext(), options);
        pum.inflate(R.menu.whitelist_menu);

        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu items are told apart by position; the first reloads the list with system
                // apps included and the progress dialog shown.
                if (item == pum.getMenu().getItem(0)) {
                    startSearch(true, true);
                } else if (item == pum.getMenu().getItem(1)) {

                }
                return false;
            }
        });

        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pum.show();
            }
        });

        setVersionSpecificStuff();

        findViewById(R.id.close_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Whitelist.this, DeepDetective.class));
            }
        });

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The get-pro button is hidden when isPro or boughtPacket1 holds, and otherwise opens InApp.
     */
    private void setVersionSpecificStuff() {
        boolean pro = false;
        if (isPro(this) || MyApplication.boughtPacket1(this)) {
            pro = true;
        }

        findViewById(R.id.get_pro).setVisibility((pro) ? View.GONE : View.VISIBLE);
        findViewById(R.id.get_pro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Whitelist.this, InApp.class));
            }
        });
    }

    /**
     * Reads the stored list through a new TinyDB on each call, so it sees a whitelist change made
     * in this screen only after onPause has saved it.
     */
    public static boolean contains(Context context, String packagename) {
        TinyDB tiny = new TinyDB(context);
        ArrayList<String> whitelisted = tiny.getListString("whitelisted_apps");
        return (whitelisted.contains(packagename));
    }

    /**
     * The context must be an Activity, since the snackbar is anchored to its content view. The
     * action text labels the change: "added" in red when whitelisted is true, "removed" in green
     * otherwise.
     */
    public static void showSnackbar(Context context, String name, boolean whitelisted) {
        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                name, Snackbar.LENGTH_LONG);
        snackbar.setDuration(0);
        snackbar.setActionTextColor(ContextCompat.getColor(context, (whitelisted) ? R.color.red : R.color.green));
        snackbar.setAction((whitelisted) ? context.getResources().getString(R.string.added) :
                context.getResources().getString(R.string.removed), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Below Lollipop the message text is set to white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text))
                    .setTextColor(Color.WHITE);
        }
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status banner is hidden only when usage-stats permission, the accessibility service
        // setting and the stored enable_deepdetective flag (default false) all hold. Rechecking on
        // each resume updates it after the user returns from settings.
        if (Utils.hasUsageStatsPermission(this)
                && DeepDetectiveService.isAccessibilitySettingsOn(this)
                && tinyDB.getBoolean("enable_deepdetective", false)) {
            status.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the edits made by the row toggles; until this runs, the stored list and
        // contains() still reflect the old whitelist.
        tinyDB.putListString("whitelisted_apps", whitelisted);
    }

    /**
     * Each call runs a fresh SearchApps task. showDialog controls the progress dialog, and
     * systemapps lets system apps that are not whitelisted into the list.
     */
    private void startSearch(boolean showDialog, boolean systemapps) {
        (new SearchApps(showDialog, systemapps)).execute();
    }

    private class SearchApps extends AsyncTask<Void, Void, Void> {
        /**
         * Non-whitelisted apps found by the scan; appended after the whitelisted ones at the end
         * of doInBackground.
         */
        private ArrayList<App> app = new ArrayList<>();
        private ArrayList<App> whitelistedApps = new ArrayList<>();
        private ProgressDialog dialog = new ProgressDialog(Whitelist.this);
        /**
         * Number of whitelisted apps, taken before the merge so the header counts only them.
         */
        private int size = 0;
        private boolean showDialog;
        private boolean systemapps;

        private SearchApps(boolean showDialog, boolean systemapps) {
            this.showDialog = showDialog;
            this.systemapps = systemapps;
        }

        @Override
        protected void onPreExecute() {
            whitelistedApps.clear();
            dialog.setMessage(Whitelist.this.getResources().getString(R.string.searching));
            // Cancelling the dialog, for example with the back key, closes the whole screen.
            // Touches outside it are ignored, so they cannot cancel it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Whitelist.this.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            if (showDialog) {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final PackageManager pm = Whitelist.this.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                // This app's own package is never listed.
                if (!packageInfo.packageName.equals(Whitelist.this.getPackageName())) {
                    try {
                        String[] permissions = pm.getPackageInfo(packageInfo.packageName,
                                PackageManager.GET_PERMISSIONS).requestedPermissions;
                        // A whitelisted package is listed whatever its system flag, so whitelisted
                        // system apps show even when systemapps is false.
                        if (whitelisted.contains(packageInfo.packageName)) {
                            whitelistedApps.add(new App(packageInfo, permissions));
                        } else {
                            // System apps are only listed when explicitly requested
                            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                app.add(new App(packageInfo, permissions));
                            } else if (systemapps) {
                                app.add(new App(packageInfo, permissions));
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that getPackageInfo cannot find is logged and left out of both
                        // lists.
                        e.printStackTrace();
                    }
                }
            }
            // The two groups are sorted separately and case-insensitively by name, so whitelisted
            // apps stay on top. Example: whitelisted [Zeta, maps] and others [beta, Alpha] end up
            // as maps, Zeta, Alpha, beta.
            Collections.sort(whitelistedApps, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return app1.getName(pm).compareToIgnoreCase(app2.getName(pm));
                }
            });
            Collections.sort(app, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return app1.getName(pm).compareToIgnoreCase(app2.getName(pm));
                }
            });
            // Example: 3 whitelisted and 40 other apps give a list of 43 rows but a size of 3, so
            // the header reads "3 apps ...".
            size = whitelistedApps.size();

            whitelistedApps.addAll(app);
            // The adapter is built here off the UI thread but is only attached to the ListView in
            // onPostExecute.
            listViewAdapter = new ListViewAdapter(whitelistedApps);

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            listView.setEnabled(true);
            listView.setAdapter(listViewAdapter);

            // The singular string is used only when exactly one app is whitelisted; 0 uses the
            // plural.
            currently_whitelisted.setText(size + " " + ((size == 1) ? getResources().getString(R.string.app) :
                    getResources().getString(R.string.apps)) + " " +
                    getResources().getString(R.string.currently_whitelisted));
            currently_whitelisted.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            // Ends the swipe spinner started by a pull-to-refresh.
            pullToRefresh.setRefreshing(false);

            // The dialog was shown only when showDialog was true, so it is dismissed only if it is
            // showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Binds rows of App objects and keeps each row's expanded state in heights, indexed by
     * position: 0 means collapsed, any other value is the height of the details section.
     */
    private class ListViewAdapter extends BaseAdapter implements ListAdapter {
        /**
         * -1 until the first row is bound; after that, the layout height of the bottom section,
         * used as the expanded height.
         */
        private int bottomHeight = -1;

        private final PackageManager pm = getPackageManager();

        private ArrayList<App> app;
        private int[] heights;

        private ListViewAdapter(ArrayList<App> app) {
            this.app = app;

            // All entries start at 0, so every row opens collapsed.
            heights = new int[2 * app.size()];
            Arrays.fill(heights, 0);
        }

        @Override
        public int getCount() {
            return app.size();
        }

        @Override
        public App getItem(int position) {
            return app.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A recycled row is reused when one is given, so every field below is set on each
            // call, not only after inflation.
            View view = v;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(Whitelist.this);
                view = inflater.inflate(R.layout.adapter_permission, null);
            }

            final TextView title = view.findViewById(R.id.tf_titel);
            final TextView subtitle = view.findViewById(R.id.tf_subtitel);
            final ImageView symbol = view.findViewById(R.id.symbol);
            final TextView permission_amount = view.findViewById(R.id.permission_amount);
            final ImageView risk_level = view.findViewById(R.id.risk_level);
            final ImageView whitelisted_icon = view.findViewById(R.id.whitelisted_icon);
            final ImageView expand = view.findViewById(R.id.expand);
            final RelativeLayout top = view.findViewById(R.id.top);
            final LinearLayout bottom = view.findViewById(R.id.bottom);
            final LinearLayout content = view.findViewById(R.id.content);

            // Computed from the live whitelist on each bind, so after a toggle and
            // notifyDataSetChanged the icon and background follow the new state.
            final boolean isInWhitelist = whitelisted.contains(app.get(position).getPackageName());

            // Read once, before this adapter overwrites any row's bottom height below, so it holds
            // the height from the inflated layout.
            if (bottomHeight == -1) {
                bottomHeight = bottom.getLayoutParams().height;
            }

            title.setText(app.get(position).getName(pm));
            subtitle.setText(app.get(position).getPackageName());
            symbol.setImageDrawable(app.get(position).getIcon(pm));
            // The arrow shows expand-more for a collapsed row and collapse for an expanded one.
            expand.setImageResource((heights[position] == 0) ? R.mipmap.ic_expand_more : R.mipmap.ic_collapse);

            // Toggle the expanded details section of this row
            top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles only this position's height and redraws the list. Example: with
                    // bottomHeight 120, a first tap sets heights[position] to 120 and expands the
                    // row; a second tap sets it back to 0.
                    if (heights[position] == 0) {
                        heights[position] = bottomHeight;
                    } else {
                        heights[position] = 0;
                    }
                    notifyDataSetChanged();
                }
            });

            // Applied on every bind, since a recycled view may still carry another row's height.
            bottom.getLayoutParams().height = heights[position];

            int permissions_count = app.get(position).getPermissionsCount();
            // A count of -1 from getPermissionsCount is shown as "?".
            permission_amount.setText((permissions_count == -1) ? "?" : String.valueOf(permissions_count));
            whitelisted_icon.setImageResource((isInWhitelist) ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);
            content.setBackgroundResource((isInWhitelist) ? R.drawable.listitem_permissions_red :
                    R.drawable.listitem_permissions_green);
            // Risk levels 0, 1 and 2 map to green, orange and red icons.
            switch (app.get(position).getRiskLevel()) {
                case 0:
                    risk_level.setImageResource(R.mipmap.risk_green);
                    break;
                case 1:
                    risk_level.setImageResource(R.mipmap.risk_orange);
                    break;
                case 2:
                    risk_level.setImageResource(R.mipmap.risk_red);
                    break;
            }

            // Opens a dialog showing the fragment_info layout with only an OK button.
            view.findViewById(R.id.parent_risk_level).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Whitelist.this);
                    builder.setTitle(R.string.information);
                    builder.setView(LayoutInflater.from(Whitelist.this).inflate(R.layout.fragment_info, null));
                    builder.setPositiveButton(android.R.string.ok, null);

                    builder.show();
                }
            });

            view.findViewById(R.id.whitelisted).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whitelist can be changed only when isPro or boughtPacket1 holds;
                    // otherwise openProDialog is called with 0.
                    boolean pro = false;
                    if (isPro(Whitelist.this) || MyApplication.boughtPacket1(Whitelist.this)) {
                        pro = true;
                    }
                    if (pro) {
                        whitelisted_icon.startAnimation(Animations.lockRotation());
                        String status_text = "";
                        boolean whitelisted_new = false;
                        // The add-or-remove choice rereads the whitelist at tap time instead of
                        // using isInWhitelist, which was captured when the row was bound.
                        if (whitelisted.contains(app.get(position).getPackageName())) {
                            whitelisted_icon.setImageResource(R.mipmap.ic_whitelist_lock);
                            status_text = getResources().getString(R.string.whitelist_panel_status_removed_long);
                            // Removes the first match by index. An add happens only when the name
                            // is absent, so this path never creates duplicates.
                            whitelisted.remove(whitelisted.indexOf(app.get(position).getPackageName()));
                        } else {
                            whitelisted_icon.setImageResource(R.mipmap.ic_whitelist_unlock);
                            status_text = getResources().getString(R.string.whitelist_panel_status_added_long);
                            whitelisted.add(app.get(position).getPackageName());
                            whitelisted_new = true;
                        }

                        // whitelisted_new is true only on an add, which gives the red "added"
                        // action; a removal gives the green "removed" one.
                        showSnackbar(Whitelist.this, app.get(position).getName(getPackageManager()) +
                                " " + status_text, whitelisted_new);
                        // Rebinds the rows so the background colour and icon follow the change.
                        notifyDataSetChanged();
                    } else {
                        openProDialog(Whitelist.this, 0);
                    }
                }
            });

            return view;
        }
    }
}
