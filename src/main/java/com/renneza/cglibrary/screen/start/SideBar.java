/*
 * Builds the start screen: a navigation drawer with a list of feature sections, two blocked-count
 * labels and a 30-day line chart, plus toolbar, support, rate and more-apps buttons. onCreate
 * calls initOnCreate, which may first hand off to the Authentication screen, then binds views and
 * sets up toolbar, list and chart in that order. updateDrawer refreshes the counts and chart at
 * setup, on the first slide of each drawer opening, and on resume while the drawer is open. The
 * list adapter reads the sections field and routes each row tap to its screen, while hasPro
 * decides which badges and counts appear.
 */
package com.renneza.cglibrary.screen.start;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renneza.cameraguardproject.Graph;
import com.renneza.cameraguardproject.TinyDB;
import com.renneza.cameraguardproject.Utility;
import com.renneza.cglibrary.Authentication;
import com.renneza.cglibrary.R;
import com.renneza.cglibrary.Statistics;
import com.renneza.cglibrary.screen.DeepDetectiveActivity;
import com.renneza.cglibrary.screen.InAppActivity;
import com.renneza.cglibrary.screen.ProtectionConsoleActivity;
import com.renneza.cglibrary.screen.Settings;
import com.renneza.cglibrary.screen.Whitelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class SideBar extends PermissionCheck {

    public static final String dev_id = "YOUR_DEVELOPER_ID";

    private DrawerLayout mDrawer;
    private RecyclerView mRecyclerView;
    private LinearLayout graph;
    private TextView blocked_today, blocked_overall;

    private XYMultipleSeriesRenderer design;

    public boolean doubleBackToExitPressedOnce = false;

    /**
     * Order here is the drawer row order; the adapter keeps this same list and binds rows by
     * position.
     */
    private ArrayList<Settings.Section> sections = new ArrayList<>(Arrays.asList(
            new Settings.Section(Settings.Type.ProtectionConsole, R.drawable.ic_sidebar_protection, R.string.sidebar_menu_title_protectionconsole),
            new Settings.Section(Settings.Type.DeepDetective, R.drawable.ic_sidebar_star, R.string.deep_detective_name),
            new Settings.Section(Settings.Type.Whitelist, R.drawable.ic_sidebar_whitelist, R.string.sidebar_menu_title_whitelist),
            new Settings.Section(Settings.Type.Configuration, R.drawable.ic_sidebar_settings, R.string.sidebar_menu_title_configuration),
            new Settings.Section(Settings.Type.InApp, R.drawable.ic_sidebar_purchase, R.string.title_inapp)));

    /**
     * Avoids repeating the maker: for manufacturer "Acme" and model "Acme X1" it returns the
     * capitalized model alone, while for model "X1" it returns the capitalized manufacturer, a
     * space, then "X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return Utility.capitalize(model);
        } else {
            return Utility.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Builds a semicolon-terminated, newline-separated report that is appended to support mails;
     * the product line reads a stored app name and falls back to the app_name string.
     */
    public static String getSystemInfo(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "Device: " + getDeviceName() + ";" +
                    "\nAndroid version: " + Build.VERSION.RELEASE +
                    ";\nProduct: " + new TinyDB(context).getString("mg_current_appname", context.getString(R.string.app_name)) +
                    ";\nApp version: " + pInfo.versionName + " (" + pInfo.versionCode + ");";
        } catch (PackageManager.NameNotFoundException e) {
            // Same report without the app version line, used when the package lookup fails.
            return "Device: " + getDeviceName() + ";" +
                    "\nAndroid version: " + Build.VERSION.RELEASE +
                    ";\nProduct: " + new TinyDB(context).getString("mg_current_appname", context.getString(R.string.app_name)) + ";";
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOnCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads counts only when the drawer is already visible and hasPro returns true;
        // otherwise the drawer listener refreshes on the next slide.
        if (isDrawerOpen() && hasPro(this)) updateDrawer();
    }

    private void initOnCreate() {
        // Runs before any view lookup; when it launches Authentication, it finishes this
        // activity's task with finishAffinity.
        askPassword();

        graph = (LinearLayout) findViewById(R.id.graph);
        mDrawer = (DrawerLayout) findViewById(R.id.mDrawer);
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        blocked_today = (TextView) findViewById(R.id.blocked_today);
        blocked_overall = (TextView) findViewById(R.id.blocked_overall);

        updatePro();
        initToolbar();
        initRecyclerView();
        // initGraph calls updateDrawer, so the graph container and both count labels must already
        // be assigned above.
        initGraph();

        findViewById(R.id.mOpenSidebar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer();
            }
        });

        findViewById(R.id.mSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject
                // comes from a string resource.
                emailIntent.setData(Uri.parse("mailto:support@vendor.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_hint));
                // Blank lines and a separator leave room for the user's message above the device
                // report.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n=====\n" + getSystemInfo(SideBar.this));
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_support) + "..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    // With no mail app to take the intent, the user gets a short toast instead of
                    // a crash.
                    ex.printStackTrace();
                    Toast.makeText(SideBar.this, getString(R.string.no_mail_clients_installed), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.mRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        findViewById(R.id.mMoreApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same two-step approach for the developer page, keyed by dev_id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + dev_id)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + dev_id)));
                }
            }
        });
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        // Clearing the animator stops row changes from animating.
        mRecyclerView.setItemAnimator(null);
        adapter = new SidebarRecyclerView(this, sections);
        mRecyclerView.setAdapter(adapter);
    }

    private void initGraph() {
        // design must be set before updateDrawer, because setGraph passes it to the chart factory.
        design = Graph.drawerDesign(this);
        updateDrawer();
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Slide callbacks fire many times per gesture, so this flag limits the refresh to one
            // per opening and is cleared when the drawer closes.
            private boolean updatingCounts = false;

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (!updatingCounts) {
                    updatingCounts = true;
                    updateDrawer();
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                updatingCounts = false;
            }

            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        setToolbar();
    }

    private void setToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setTitle(R.string.status_bar_title_overview);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button only closes an open drawer; the event still goes on to the
                // superclass either way.
                if (isDrawerOpen()) closeDrawer();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return mDrawer.isDrawerOpen(Gravity.START);
    }

    public void closeDrawer() {
        mDrawer.closeDrawer(Gravity.START);
    }

    public void openDrawer() {
        mDrawer.openDrawer(Gravity.START);
    }

    private void askPassword() {
        // Skips the check when the intent already carries a non-negative AUTH_KEY, such as one
        // sent from the Authentication screen.
        if (getIntent().getIntExtra("AUTH_KEY", -1) < 0) {
            // Asks for a password only when a "Build" value is stored and hasPro returns true.
            if (tinyDB.getString("Build", null) == null || !hasPro(SideBar.this)) return;
            // A stored value that is blank after trimming is deleted and treated as no password.
            if (tinyDB.getString("Build", null).trim().isEmpty()) {
                tinyDB.removeKey("Build");
                return;
            }

            Intent intent = new Intent(SideBar.this, Authentication.class);
            // Key 2 and the forwarded Scanner flag go to Authentication.
            intent.putExtra("AUTH_KEY", 2);
            intent.putExtra("Scanner", getIntent().getBooleanExtra("Scanner", false));

            startActivity(intent);
            // Closes this activity and those below it in the task, so back cannot skip the
            // password screen.
            finishAffinity();
        }
    }

    private void setGraph() {
        try {
            // Clears the previous chart so that repeated refreshes do not stack chart views.
            graph.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("");

        boolean pro = hasPro(this);
        ArrayList<Integer> getdetected = tinyDB.getListInt("detected_last_days");
        // Always plots 30 points at x = 0..29: with hasPro, stored daily counts are used and
        // indexes past the list end become 0 through the catch, so a 12-entry list fills x =
        // 12..29 with zeros; without hasPro every point is 0.
        for (int i = 0; i < 30; i++) {
            try {
                series.add(i, pro ? getdetected.get(i) : 0);
            } catch (IndexOutOfBoundsException ex) {
                series.add(i, 0);
            }
        }

        dataset.addSeries(series);
        GraphicalView chartView = ChartFactory.getLineChartView(this, dataset, design);
        graph.addView(chartView);

        // Tapping the chart opens the protection console.
        graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SideBar.this, ProtectionConsoleActivity.class));
            }
        });
    }

    public void updateDrawer() {
        // Without hasPro the labels keep their previous text, but the chart is still rebuilt, with
        // zeros.
        if (hasPro(this)) {
            blocked_today.setText(String.valueOf(Statistics.get(this, new Date()).getBlockAmount()));
            blocked_overall.setText(String.valueOf(tinyDB.getInt("detected_overall", 0)));
        }
        setGraph();
    }

    public class SidebarRecyclerView extends RecyclerView.Adapter<SidebarRecyclerView.RowHolder> {

        private LayoutInflater mInflater;
        private ArrayList<Settings.Section> mRows;
        private Context context;

        private SidebarRecyclerView(Context context, ArrayList<Settings.Section> mRows) {
            this.mRows = mRows;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(mInflater.inflate(R.layout.adapter_listview, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int pos) {
            final Settings.Section section = mRows.get(pos);

            holder.mIcon.setImageResource(section.getIcon());
            holder.mTitle.setText(context.getString(section.getTitle()));
            holder.mBeta.setVisibility(View.GONE);
            // Overridden below for every type; the branches decide the final badge visibility and
            // text.
            holder.mPro.setVisibility(hasPro(context) ? View.GONE : View.VISIBLE);

            // Protection console and whitelist rows show "Upgrade", deep detective shows
            // "Limited", and only when hasPro is false; other rows never show a badge.
            if (section.getType() == Settings.Type.ProtectionConsole || section.getType() == Settings.Type.Whitelist) {
                holder.mPro.setText("Upgrade");
                holder.mPro.setVisibility(!hasPro(context) ? View.VISIBLE : View.GONE);
            } else if (section.getType() == Settings.Type.DeepDetective) {
                holder.mPro.setText("Limited");
                holder.mPro.setVisibility(!hasPro(context) ? View.VISIBLE : View.GONE);
            } else {
                holder.mPro.setVisibility(View.GONE);
            }

            // The badge opens the purchase screen directly, apart from the row's own tap action.
            holder.mPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(SideBar.this, InAppActivity.class));
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routes each section type to its screen; the type is captured per row at bind
                    // time.
                    switch (section.getType()) {
                        case ProtectionConsole:
                            startActivity(new Intent(SideBar.this, ProtectionConsoleActivity.class));
                            break;
                        case DeepDetective:
                            startActivity(new Intent(SideBar.this, DeepDetectiveActivity.class));
                            break;
                        case Whitelist:
                            startActivity(new Intent(SideBar.this, Whitelist.class));
                            break;
                        case Configuration:
                            startActivity(new Intent(SideBar.this, Settings.class));
                            break;
                        case InApp:
                            startActivity(new Intent(SideBar.this, InAppActivity.class));
                            break;
                    }
                }
            });
        }

        public class RowHolder extends RecyclerView.ViewHolder {

            private ImageView mIcon;
            private TextView mTitle;
            private TextView mBeta, mPro;

            /**
             * Looks the four views up once per holder so that binding does not search the layout
             * again.
             */
            private RowHolder(View itemView) {
                super(itemView);
                this.mIcon = (ImageView) itemView.findViewById(R.id.symbol);
                this.mTitle = (TextView) itemView.findViewById(R.id.mTitle);
                this.mBeta = (TextView) itemView.findViewById(R.id.beta);
                this.mPro = (TextView) itemView.findViewById(R.id.get_pro);
            }
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }
}
