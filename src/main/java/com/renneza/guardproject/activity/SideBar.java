/*
 * Builds the main screen's navigation drawer: blocked-today and overall counts, a 30-day detection
 * chart, a list of rows that open other screens, and a bottom bar for support mail, rating and the
 * store listing. The pro state, storage, theme and build flags it reads (hasPro, tinyDB,
 * isDarkMode, isCG) are inherited, and hasPro gates the counts, the chart values and the PRO
 * badges. The pro check's callback refreshes that state and rebinds the list. The drawer refreshes
 * its statistics on creation, on resume while open, and once per opening as it starts to slide.
 * Confirming the uninstall row runs a background task that undoes device-admin settings before
 * opening the system uninstall prompt.
 */
package com.renneza.guardproject.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.GraphDesign;
import com.renneza.guardproject.utility.RatingsDialog;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.admin.Admin;
import com.renneza.guardproject.utility.object.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class SideBar extends ThisAppCompatActivity {

    /**
     * Kept so the pro check's callback can rebind the rows once the pro state is known.
     */
    private SidebarAdapter adapter;

    private DrawerLayout mDrawer;
    private TextView blocked_today, blocked_overall;
    private LinearLayout graph;

    protected AppCompatImageView openSidebar;

    /**
     * One value per sidebar row; a row's type decides its badge, its switch and where a tap leads.
     */
    public enum Type {
        Console, DeepDetective, Whitelist, Settings, InApp, Dark, Uninstall
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        Utility.ToolbarHelper.setup(this, getString(R.string.status_bar_title_overview));

        initOnCreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the drawer, and the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            closeDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Statistics are refreshed here only while the drawer is open and pro is active, since
            // without pro updateDrawer leaves the counts untouched. An IllegalArgumentException
            // from this step is caught so resuming goes on.
            if (isDrawerOpen() && hasPro) updateDrawer();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Sets up the pro check, the drawer views, the sidebar list and the bottom bar.
     */
    private void initOnCreate() {
        // Set while this activity exists and cleared again in onDestroy.
        getApp().mainIsVisible = true;
        askPassword(0);

        checkProfessional(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check can finish after onCreate, so the pro state is read again here, the
                // upgrade banner toggled and every row rebound to show or hide its badge.
                hasPro = hasPro(SideBar.this);
                findViewById(R.id.proSidebar).setVisibility(hasPro ? View.GONE : View.VISIBLE);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });

        // These views must be looked up before setupGraph, because updateDrawer writes into them
        // at once.
        graph = findViewById(R.id.graph);
        mDrawer = findViewById(R.id.mDrawer);
        blocked_today = findViewById(R.id.blockedToday);
        blocked_overall = findViewById(R.id.blockedTotal);
        findViewById(R.id.proSidebar).setVisibility(hasPro ? View.GONE : View.VISIBLE);

        setupGraph();
        setupRecyclerView();
        setupBottombar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApp().mainIsVisible = false;
    }

    private void setupGraph() {
        // Fills the drawer once up front; the listener then refreshes it on the first slide of
        // each opening.
        updateDrawer();
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            private boolean updatingCounts = false;

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // onDrawerSlide fires for every movement, so the flag limits the refresh to the
                // first event; closing the drawer clears it so the next opening refreshes again.
                if (!updatingCounts) {
                    updatingCounts = true;
                    updateDrawer();
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                updatingCounts = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    private void setupRecyclerView() {
        // The order of this list is the order of rows in the drawer.
        ArrayList<Section> rows = new ArrayList<>(Arrays.asList(
                new Section(Type.Console, R.drawable.vector_protection, R.string.sidebar_menu_title_protectionconsole),
                new Section(Type.DeepDetective, R.drawable.vector_logo_star, R.string.deepDetectiveStd_name),
                new Section(Type.Whitelist, R.drawable.vector_report, R.string.sidebar_menu_title_whitelist),
                new Section(Type.Dark, R.drawable.vector_dark, R.string.sidebar_menu_title_dark),
                new Section(Type.Settings, R.drawable.vector_settings, R.string.sidebar_menu_title_configuration),
                new Section(Type.InApp, R.drawable.vector_purchase, R.string.inApp_title)
        ));

        // The uninstall row is appended last and only when isCG is set.
        if (isCG) rows.add(new Section(Type.Uninstall, R.drawable.vector_delete, R.string.uninstall));

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        adapter = new SidebarAdapter(this, rows);
        mRecyclerView.setAdapter(adapter);
    }

    private void setupBottombar() {
        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto address limits the chooser to mail apps; the body
                // starts with blank lines above a separator and the device info text, leaving room
                // for the user's message.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@app-vendor.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getAppName(SideBar.this) + " Android Support");
                intent.putExtra(Intent.EXTRA_TEXT, "" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "=====" +
                        "\n" + Utility.DeviceInfo.getSystemInfo(SideBar.this, tinyDB.getString(Settings.getCurrentAppName(SideBar.this), getString(R.string.app_name))));
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.sidebar_bottom_contactSupport) + "..."));
                } catch (ActivityNotFoundException e) {
                    // With no mail app installed the chooser cannot start, so a toast reports it
                    // instead.
                    Toast.makeText(SideBar.this, getString(R.string.no_mail_clients_installed), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RatingsDialog(SideBar.this).show();
            }
        });

        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app first and falls back to the web page; if neither can be
                // opened the tap does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=DEVELOPER_ID")));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        });
    }

    private void updateGraph() {
        try {
            // Drops the previous chart so each refresh shows exactly one.
            graph.removeAllViews();
        } catch (Exception ignored) {
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries xyseries = new XYSeries("");

        ArrayList<Integer> detected = tinyDB.getListInt("detected_last_days");
        // Always plots 30 points at x = 0 to 29. Missing entries, and every entry without pro,
        // become 0; for example a stored list of 12 values gives real values at x = 0 to 11 and
        // zeros at 12 to 29.
        for (int i = 0; i < 30; i++) {
            try {
                xyseries.add(i, hasPro ? detected.get(i) : 0D);
            } catch (IndexOutOfBoundsException e) {
                xyseries.add(i, 0D);
            }
        }
        dataset.addSeries(xyseries);

        GraphicalView view = ChartFactory.getLineChartView(this, dataset, GraphDesign.Sidebar(this));
        graph.addView(view);
    }

    protected void updateDrawer() {
        // Without pro the count labels keep whatever text they already have, while the chart is
        // still redrawn with all zeros.
        if (hasPro) {
            blocked_today.setText(String.valueOf(Statistics.get(this, new Date()).getBlockAmount()));
            blocked_overall.setText(String.valueOf(tinyDB.getInt("detected_overall", 0)));
        }
        updateGraph();
    }

    protected boolean isDrawerOpen() {
        return mDrawer.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        mDrawer.closeDrawer(GravityCompat.START);
    }

    protected void openDrawer() {
        mDrawer.openDrawer(GravityCompat.START);
    }

    /**
     * A row of the sidebar list
     */
    private static class Section {
        /**
         * The type selects the tap action; icon and title are resource ids for the drawable and
         * the string.
         */
        private Type type;
        private int icon, title;

        private Section(Type type, int icon, int title) {
            this.type = type;
            this.icon = icon;
            this.title = title;
        }

        private Type getType() {
            return type;
        }

        private int getIcon() {
            return icon;
        }

        private int getTitle() {
            return title;
        }

    }

    /**
     * Undoes this app's device-admin effects in the background, then opens the system prompt to
     * uninstall this package. The context is expected to be an Activity, since it is cast to one
     * and finished.
     */
    @SuppressLint("StaticFieldLeak")
    private static class Uninstall extends AsyncTask<Void, Void, Void> {

        private Context context;

        private Uninstall(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Re-enables the camera before admin rights are dropped, since the policy can only
                // be changed while this app is an active admin.
                if (Admin.isActive(context)) {
                    Admin.getPolicyManager(context).setCameraDisabled(Admin.getAdmin(context), false);
                }
            } catch (NullPointerException e) {
                try {
                    // On a NullPointerException the same re-enable is retried on the main thread,
                    // reading DevicePolicyManager straight from the context.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (mDPM.isAdminActive(Admin.getAdmin(context))) {
                                mDPM.setCameraDisabled(Admin.getAdmin(context), false);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            context.stopService(new Intent(context, WidgetNotification.class));
            new TinyDB(context).removeKey("Build");

            // Comes after the camera step, which needs the admin; Android does not let a package
            // be uninstalled while it is an active device admin.
            Admin.getPolicyManager(context).removeActiveAdmin(Admin.getAdmin(context));

            ((Activity) context).finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the cleanup: cancels this app's notifications, then
            // asks the system to uninstall this package without returning a result.
            Notification.cancelAll(context);

            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            context.startActivity(intent);
        }
    }

    /**
     * This class creates an Adapter for the RecyclerView
     */
    private class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.RowHolder> {

        private Context context;
        private LayoutInflater mInflater;
        /**
         * Rows in display order, as passed in by setupRecyclerView.
         */
        private ArrayList<Section> mRows;

        private SidebarAdapter(Context context, ArrayList<Section> sections) {
            this.mRows = sections;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(mInflater.inflate(R.layout.adapter_sidebar, parent, false));
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final RowHolder holder, int position) {
            final Section section = mRows.get(position);

            holder.mIcon.setImageResource(section.getIcon());
            holder.mTitle.setText(context.getString(section.getTitle()));
            // Deep Detective's badge reads Ltd., the others PRO; a badge shows only without pro
            // and only on the Console, Deep Detective and Whitelist rows.
            holder.mPro.setText(section.getType() == Type.DeepDetective ? "Ltd." : "PRO");
            holder.mPro.setVisibility((!hasPro && section.getType() != Type.InApp
                    && section.getType() != Type.Settings && section.getType() != Type.Uninstall
                    && section.getType() != Type.Dark) ? View.VISIBLE : View.GONE);
            // Only the Dark row shows the switch, and its checked state mirrors the current theme.
            holder.switchSidebar.setVisibility(section.getType() == Type.Dark ? View.VISIBLE : View.GONE);
            holder.switchSidebar.setChecked(isDarkMode);

            holder.switchSidebar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the switch is forwarded to the row, so both run the same theme
                    // toggle below.
                    holder.itemView.performClick();
                }
            });

            holder.mPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a badge opens the purchase screen, whichever row it is on.
                    Intent intent = new Intent(context, ActivityInApp.class);
                    startActivity(intent);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (section.getType()) {
                        case Console:
                            startActivity(new Intent(context, ActivityConsole.class));
                            break;
                        case DeepDetective:
                            startActivity(new Intent(context, ActivityDeepDetective.class));
                            break;
                        case Whitelist:
                            startActivity(new Intent(context, ActivityWhitelist.class));
                            break;
                        case Settings:
                            startActivity(new Intent(context, Settings.class));
                            break;
                        case InApp:
                            startActivity(new Intent(context, ActivityInApp.class));
                            break;
                        case Dark:
                            // Stores 1 when the current theme is light and 0 when it is dark, then
                            // restarts the activity through Utility.
                            tinyDB.putInt("theme", isDarkMode ? 0 : 1);
                            Utility.restartActivity(context);
                            break;
                        case Uninstall:
                            // Uninstalling needs confirmation first; the negative button only
                            // closes the dialog.
                            new CustomDialog(context)
                                    .setTitle(R.string.uninstall_title)
                                    .setMessage(R.string.uninstall_warning)
                                    .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Uninstall(context).execute();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                            break;
                    }
                }
            });
        }

        /**
         * This class creates a RowHolder for the RecyclerView
         */
        class RowHolder extends RecyclerView.ViewHolder {

            private TextView mPro, mTitle;
            private ImageView mIcon;
            private SwitchCompat switchSidebar;

            /**
             * Looks up the row's views once per inflated row so each bind reuses them.
             */
            private RowHolder(View itemView) {
                super(itemView);

                mPro = itemView.findViewById(R.id.pro);
                mIcon = itemView.findViewById(R.id.icon);
                mTitle = itemView.findViewById(R.id.title);
                switchSidebar = itemView.findViewById(R.id.switchSidebar);
            }
        }
    }
}
