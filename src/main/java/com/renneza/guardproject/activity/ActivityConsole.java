/*
 * Builds a protection dashboard screen with a total and today's blocked counts, a 30-day line
 * chart, recent reports, today's blocked apps, today's events and today's notifications. On
 * create, each section's views are found and configured once, and sections that need the pro state
 * show a placeholder when it is absent. Each resume reloads today's statistic into mToday and,
 * only with pro, refills the four lists from it and from all stored statistics. Four nested
 * adapters render the rows, and the event and notification adapters can cap how many rows they
 * show.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.GraphDesign;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Relies on the inherited hasPro flag and tinyDB store. Setup methods read hasPro once on create,
 * while onResume reads it again each time the screen returns.
 */
public class ActivityConsole extends ThisAppCompatActivity {

    /**
     * Counters refreshed on every resume. Both show "0" when pro is absent, whatever is stored.
     */
    private TextView blockedTotal, blockedToday;

    private TextView appsText;
    private RecyclerView appsRecyclerView;

    private TextView eventsText;
    private RecyclerView eventsRecyclerView;

    private TextView reportsText;
    private RecyclerView reportsRecyclerView;

    private TextView notificationText;
    private RecyclerView notificationRecyclerView;

    /**
     * Today's statistic, reloaded in onResume and shared by the update methods and by the "all"
     * click listeners, which read its date when tapped, not when the listener was attached.
     */
    private Statistics.Statistic mToday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        Utility.ToolbarHelper.setup(this, getString(R.string.sidebar_menu_title_protectionconsole));
        Utility.ScrollHelper.setup(this, false);
        setupOnCreate();
    }

    /**
     * Runs after onCreate and again whenever the screen returns, so counts and lists pick up
     * entries recorded while the user was elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mToday = Statistics.get(this, new Date());
        blockedTotal.setText(hasPro ? String.valueOf(tinyDB.getInt("detected_overall", 0)) : "0");
        blockedToday.setText(hasPro ? String.valueOf(mToday.getBlockAmount()) : "0");

        // Without pro the lists keep the placeholder state set during setup, because none of the
        // update methods run.
        if (hasPro) {
            updateReports();
            updateBlockedApps();
            updateEvents();
            updateNotifications();
        }
    }

    /**
     * Home (the toolbar up arrow) closes this screen. Every item, home included, still goes on to
     * the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the counter views must be found before onResume writes to them, and each
     * setup method stores the views its update method later uses.
     */
    private void setupOnCreate() {
        // When opened from a notification while the main screen is not visible, a password is
        // requested and the pro state is re-checked, with the callback overwriting hasPro.
        if (getIntent().getBooleanExtra("notification", false) && !getApp().mainIsVisible) {
            askPassword(ACTIVITY_ID_PROTECTIONCONSOLE);
            checkProfessional(this, view -> hasPro = hasPro(getContext()));
        }

        blockedTotal = findViewById(R.id.mBlockedTotal);
        blockedToday = findViewById(R.id.blockedToday);

        setupDescription();
        setupGraph();
        setupReports();
        setupBlockedApps();
        setupEvents();
        setupNotifications();
    }

    /**
     * The hint panel stays hidden for good once its close button sets the stored flag, including
     * on later visits.
     */
    private void setupDescription() {
        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);

        title.setText(getString(R.string.sidebar_menu_title_protectionconsole));
        description.setText(getString(R.string.help_desc_protectionConsole));

        findViewById(R.id.mHint).setVisibility(tinyDB.getBoolean("help_protectionconsole", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.hintClose).setOnClickListener(v -> {
            tinyDB.putBoolean("help_protectionconsole", true);
            Utility.Anim.collapse(findViewById(R.id.mHint));
        });
    }

    /**
     * Builds the chart once on create. Later resumes do not redraw it, so new daily counts appear
     * only after the activity is recreated.
     */
    private void setupGraph() {
        TextView mTextView = findViewById(R.id.proGraph);
        mTextView.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        mTextView.setOnClickListener(v -> {
            if (!hasPro) startActivity(new Intent(getContext(), ActivityInApp.class));
        });

        LinearLayout mLinearLayout = findViewById(R.id.mGraph);
        XYSeries mSeries = new XYSeries("");
        XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();

        // Stored per-day counts. Index i becomes the point at x = i.
        ArrayList<Integer> list = tinyDB.getListInt("detected_last_days");
        // Always plots 30 points. If the stored list holds only 12 values, indices 12 to 29 hit
        // IndexOutOfBoundsException and are plotted as 0. Without pro every point is 0.
        for (int i = 0; i < 30; i++) {
            try {
                mSeries.add(i, hasPro ? list.get(i) : 0);
            } catch (IndexOutOfBoundsException e) {
                mSeries.add(i, 0);
            }
        }

        mDataSet.addSeries(mSeries);
        XYMultipleSeriesRenderer mRenderer = GraphDesign.Console(this);
        // Leaves 10% headroom above the highest point. For a peak of 20 the axis tops out at 22.
        mRenderer.setYAxisMax(mSeries.getMaxY() * 1.1);

        GraphicalView mGraph = ChartFactory.getLineChartView(this, mDataSet, mRenderer);
        mLinearLayout.addView(mGraph);
    }

    /**
     * Configures the reports list for a short, non-scrolling embed inside the page's own scroll
     * view. Its content is filled later by updateReports.
     */
    private void setupReports() {
        TextView mTextView = findViewById(R.id.proReports);
        reportsText = findViewById(R.id.reportsText);

        // The pro banner is visible only without pro, and tapping it opens the purchase screen.
        mTextView.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        mTextView.setOnClickListener(v -> {
            if (!hasPro) startActivity(new Intent(getContext(), ActivityInApp.class));
        });

        reportsRecyclerView = findViewById(R.id.reportsRecyclerView);
        reportsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        reportsRecyclerView.setHasFixedSize(true);
        reportsRecyclerView.setNestedScrollingEnabled(false);
        reportsRecyclerView.setItemAnimator(null);
        reportsRecyclerView.setFocusable(false);

        // Placeholder state without pro: the message is shown and the list, its "all" link and its
        // progress view are hidden.
        if (!hasPro) {
            reportsText.setVisibility(View.VISIBLE);
            reportsText.setText(getString(R.string.only_pro));

            reportsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.reportsAll).setVisibility(View.GONE);
            findViewById(R.id.reportsProgress).setVisibility(View.GONE);
        }

        findViewById(R.id.reportsAll).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), ActivityReportAll.class));
        });
    }

    /**
     * Rebuilds the adapter on each resume from the full statistic list, showing either a preview
     * or a "no reports" message.
     */
    private void updateReports() {
        List<Statistics.Statistic> list = Statistics.getAllStatistics(this);
        int mAmount = list.size();
        if (mAmount > 0) {
            // Takes the first five entries at most. With 3 stored, subList(0, 3) is used, and with
            // 8 stored, subList(0, 5). The order is whatever getAllStatistics returns.
            ReportAdapter mAdapter = new ReportAdapter(this, list.subList(0, mAmount > 4 ? 5 : mAmount));
            // Tapping a row opens the report screen, keyed by that statistic's date string.
            mAdapter.setListener((statistic, position) -> {
                Intent intent = new Intent(getContext(), ActivityReportDisplay.class);
                intent.putExtra("report_date", statistic.date);
                startActivity(intent);
            });
            reportsText.setVisibility(View.GONE);
            reportsRecyclerView.setAdapter(mAdapter);
            reportsRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.reportsAll).setVisibility(View.VISIBLE);
        } else {
            reportsText.setVisibility(View.VISIBLE);
            reportsText.setText(getString(R.string.no_reports));
            reportsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.reportsAll).setVisibility(View.GONE);
        }
    }

    /**
     * Apps are laid out in a five-column grid of icons. The "all" link opens the whitelist screen.
     */
    private void setupBlockedApps() {
        TextView mTextView = findViewById(R.id.proApps);
        appsText = findViewById(R.id.appsText);

        mTextView.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        mTextView.setOnClickListener(v -> {
            if (!hasPro) startActivity(new Intent(getContext(), ActivityInApp.class));
        });

        appsRecyclerView = findViewById(R.id.appsRecyclerView);
        appsRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        appsRecyclerView.setHasFixedSize(true);
        appsRecyclerView.setNestedScrollingEnabled(false);
        appsRecyclerView.setItemAnimator(null);
        appsRecyclerView.setFocusable(false);

        if (!hasPro) {
            appsText.setVisibility(View.VISIBLE);
            appsText.setText(getString(R.string.only_pro));
            appsRecyclerView.setVisibility(View.GONE);
        }

        findViewById(R.id.appsAll).setOnClickListener(v -> startActivity(new Intent(getContext(), ActivityWhitelist.class)));
    }

    /**
     * Shows today's blocked packages as icons, or a "no blocked apps" message when there are none.
     */
    private void updateBlockedApps() {
        // Removes duplicate package names while keeping first-seen order, so ["a", "b", "a"]
        // becomes ["a", "b"].
        ArrayList<String> list = new ArrayList<>(new LinkedHashSet<>(mToday.blockedApps));

        if (mToday == null || !(list.size() > 0)) {
            appsText.setVisibility(View.VISIBLE);
            appsText.setText(getString(R.string.no_blocked_apps));
            appsRecyclerView.setVisibility(View.GONE);
        } else {
            appsText.setVisibility(View.GONE);
            appsRecyclerView.setAdapter(new BlockedAdapter(this, list));
            appsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Event rows come from today's log, and the "all" link passes today's date to the full log
     * screen.
     */
    private void setupEvents() {
        eventsText = findViewById(R.id.eventsText);
        eventsRecyclerView = findViewById(R.id.eventsRecyclerView);
        eventsRecyclerView.setFocusable(false);
        eventsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventsRecyclerView.setHasFixedSize(true);
        eventsRecyclerView.setNestedScrollingEnabled(true);
        eventsRecyclerView.setItemAnimator(null);
        eventsRecyclerView.setNestedScrollingEnabled(false);

        findViewById(R.id.eventsAll).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ActivityLogfile.class);
            intent.putExtra("report_date", mToday.date);
            startActivity(intent);
        });
    }

    /**
     * Shows at most ten of today's log entries, because the adapter is built with max set to true.
     * The "all" link is shown only when there is at least one entry.
     */
    private void updateEvents() {
        if (mToday == null || !(mToday.logfile.size() > 0)) {
            eventsText.setVisibility(View.VISIBLE);
            eventsText.setText(getString(R.string.no_logfile));
            eventsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.eventsAll).setVisibility(View.GONE);
        } else {
            eventsText.setVisibility(View.GONE);
            eventsRecyclerView.setAdapter(new LogfileAdapter(this, mToday.logfile, true));
            eventsRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.eventsAll).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern as the reports section: a pro banner, a non-scrolling embedded list, and a
     * placeholder when pro is absent.
     */
    private void setupNotifications() {
        TextView textView = findViewById(R.id.proNotifications);
        notificationText = findViewById(R.id.notificationText);

        textView.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        textView.setOnClickListener(v -> {
            if (!hasPro) startActivity(new Intent(getContext(), ActivityInApp.class));
        });

        notificationRecyclerView = findViewById(R.id.notificationRecyclerView);
        notificationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        notificationRecyclerView.setHasFixedSize(true);
        notificationRecyclerView.setNestedScrollingEnabled(false);
        notificationRecyclerView.setItemAnimator(null);
        notificationRecyclerView.setFocusable(false);

        if (!hasPro) {
            notificationText.setText(getString(R.string.only_pro));
            notificationRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.notificationsAll).setVisibility(View.GONE);
        }

        // Reads mToday at tap time, so it opens the notifications of the statistic loaded by the
        // latest resume.
        findViewById(R.id.notificationsAll).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ActivityNotificationAll.class);
            intent.putExtra("report_date", mToday.date);
            startActivity(intent);
        });
    }

    /**
     * Shows up to seven of today's notifications, or a "no notifications" message with the "all"
     * link hidden.
     */
    private void updateNotifications() {
        if (mToday == null || !(mToday.notifications.size() > 0)) {
            notificationText.setVisibility(View.VISIBLE);
            notificationText.setText(getString(R.string.no_notifications));
            notificationRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.notificationsAll).setVisibility(View.GONE);
        } else {
            notificationText.setVisibility(View.GONE);
            notificationRecyclerView.setAdapter(new NotificationAdapter(this, mToday.notifications, true));
            notificationRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.notificationsAll).setVisibility(View.VISIBLE);
        }
    }

    //Recyclerview

    public static class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

        private Context context;
        private List<Statistics.Statistic> mItem;
        private LayoutInflater mInflater;
        private OnItemClickListener onItemClickListener;

        /**
         * Holds the given list directly, so the subList from updateReports stays a view of the
         * list returned by getAllStatistics.
         */
        private ReportAdapter(Context context, List<Statistics.Statistic> item) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.mItem = item;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_report, parent, false));
        }

        /**
         * Turns a "yyyyMMdd" date into a friendly title: the "today" label, the "yesterday" label,
         * or a formatted date.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Statistics.Statistic statistic = mItem.get(position);

            holder.end.setVisibility(View.GONE);
            // Hides the divider under the last row only, so the list has no trailing separator.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

            String date = statistic.date;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                Date d = dateFormat.parse(date);
                // A date counts as yesterday when adding one day to its parsed midnight lands on
                // today. Any parse failure falls back to showing the raw date string.
                if (DateUtils.isToday(d.getTime()))
                    holder.mTitle.setText(context.getString(R.string.today));
                else if (DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS))
                    holder.mTitle.setText(context.getString(R.string.yesterday));
                else
                    holder.mTitle.setText(Utility.dateToStringSimple(context, d.getTime()));
            } catch (Exception e) {
                holder.mTitle.setText(date);
            }

            // Reads the position at tap time, since the bind-time position can go stale. Taps are
            // ignored while no listener is set.
            holder.itemView.setOnClickListener(v -> {
                if (hasListener())
                    onItemClickListener.onItemClick(statistic, holder.getAdapterPosition());
            });
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        public interface OnItemClickListener {
            void onItemClick(Statistics.Statistic statistic, int position);
        }

        /**
         * Must be called before rows are tapped. updateReports sets it right after constructing
         * the adapter.
         */
        void setListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        private boolean hasListener() {
            return onItemClickListener != null;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public CheckBox checkBox;
            public View divider;
            public RelativeLayout end;

            public ViewHolder(View v) {
                super(v);
                mTitle = v.findViewById(R.id.title);
                checkBox = v.findViewById(R.id.mCheckBox);
                divider = v.findViewById(R.id.divider);
                end = v.findViewById(R.id.end);
            }
        }
    }

    /**
     * Renders log entries as a time and an event text.
     */
    public static class LogfileAdapter extends RecyclerView.Adapter<LogfileAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<Statistics.Logfile> mItem;
        /**
         * When true, the adapter reports at most ten rows.
         */
        private boolean max;

        public LogfileAdapter(Context context, ArrayList<Statistics.Logfile> item, boolean max) {
            mInflater = LayoutInflater.from(context);
            mItem = item;
            this.max = max;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_events, parent, false));
        }

        /**
         * Timestamps are expected as "yyyyMMddHHmmss". A value ending in 134502 shows as 13:45:02
         * on a 24-hour device and as 01:45:02 PM otherwise.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Statistics.Logfile item = mItem.get(position);
            String timeStamp = item.getTime();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date;

            // The 12-hour pattern uses Locale.US so the AM/PM marker stays in English. The 24-hour
            // pattern follows the device locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            boolean is24 = DateFormat.is24HourFormat(mInflater.getContext());
            if (is24) {
                timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            }

            // Only a ParseException falls back to showing the raw timestamp text.
            try {
                date = dateFormat.parse(timeStamp);
                holder.mTime.setText(timeFormat.format(date));
            } catch (ParseException e) {
                holder.mTime.setText(timeStamp);
            }
            holder.mEvent.setText(item.getEvent());
        }

        @Override
        public int getItemCount() {
            // Caps the row count without copying the list. With 25 entries and max true, the count
            // is 10. With 4 entries it is 4, and with max false it is the full size.
            return !max || mItem.size() < 10 ? mItem.size() : 10;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTime;
            public TextView mEvent;

            public ViewHolder(View v) {
                super(v);
                mTime = v.findViewById(R.id.mTime);
                mEvent = v.findViewById(R.id.mEvent);
            }
        }
    }

    /**
     * Returns the activity itself as a Context, for the Intents built inside listeners.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Shows an app icon for each package name. Tapping an icon opens that app's detail screen when
     * pro is present.
     */
    public static class BlockedAdapter extends RecyclerView.Adapter<BlockedAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<String> mItem;
        private Context context;
        private PackageManager packageManager;

        public BlockedAdapter(Context context, ArrayList<String> item) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.mInflater = LayoutInflater.from(context);
            this.mItem = item;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_blocked, parent, false));
        }

        /**
         * An icon lookup can fail, for example when a package is no longer installed. The fallback
         * launcher icon depends on the API level, with one resource from Android O on and another
         * below it.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(mItem.get(position), 0);
                Drawable icon = packageManager.getApplicationIcon(ai);
                holder.mIcon.setImageDrawable(icon);
            } catch (Exception e) {
                holder.mIcon.setImageResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.mipmap.ic_launcher_none : R.mipmap.ic_launcher_default);
            }

            // Pro is checked on every bind rather than once per adapter. Without pro, the icon's
            // background is cleared and taps do nothing.
            boolean hasProB = ThisAppCompatActivity.hasPro(context);
            if (!hasProB)
                holder.mIcon.setBackgroundResource(0);
            holder.mIcon.setOnClickListener(v -> {
                if (hasProB) {
                    Intent intent = new Intent(context, ActivityAppDisplay.class);
                    // Looks up the package by its current adapter position when tapped, so the
                    // name matches the row the user sees.
                    intent.putExtra("package", mItem.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;

            private ViewHolder(View v) {
                super(v);
                mIcon = v.findViewById(R.id.mIcon);
            }
        }
    }

    /**
     * Renders notification entries with a time, a title, content text and a divider. It uses the
     * same timestamp parsing and 12/24-hour choice as LogfileAdapter.
     */
    public static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<Statistics.Notification> mItem;
        private boolean max;

        public NotificationAdapter(Context context, ArrayList<Statistics.Notification> item, boolean max) {
            mInflater = LayoutInflater.from(context);
            mItem = item;
            this.max = max;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_console_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Statistics.Notification item = mItem.get(position);
            String timeStamp = item.getTimeStamp();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date;

            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            boolean is24 = DateFormat.is24HourFormat(mInflater.getContext());
            if (is24) {
                timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            }

            try {
                date = dateFormat.parse(timeStamp);
                holder.mTime.setText(timeFormat.format(date));
            } catch (ParseException e) {
                holder.mTime.setText(timeStamp);
            }
            holder.mTitle.setText(item.getTitle());
            holder.mContent.setText(item.getContentText());

            // Compares against the possibly capped count, so with max true and 12 items the
            // divider is hidden under the seventh row.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // Caps the rows at seven when max is true. With 3 items all 3 show, and with 12 items
            // only the first 7 do.
            return !max || mItem.size() < 7 ? mItem.size() : 7;
        }


        /**
         * Inner, not static, class. It holds the four views that onBindViewHolder fills for each
         * row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTime;
            private TextView mTitle;
            private TextView mContent;
            private View divider;

            private ViewHolder(View v) {
                super(v);
                mTime = v.findViewById(R.id.mTime);
                mTitle = v.findViewById(R.id.mTitle);
                mContent = v.findViewById(R.id.mContent);
                divider = v.findViewById(R.id.divider);
            }
        }
    }
}
