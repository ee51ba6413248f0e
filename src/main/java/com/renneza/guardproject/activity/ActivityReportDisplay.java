/*
 * Shows the saved statistics for one day, chosen by a yyyyMMdd date string passed in the intent.
 * loadReport parses that string, loads the day's report through Statistics.get and titles the
 * toolbar "today", "yesterday" or a formatted date. setupOnCreate then fills in the blocked count
 * and four sections in turn. Each section either shows its entries in a RecyclerView, using
 * adapters from ActivityConsole, or hides the list and shows a placeholder text. The events and
 * notifications sections also link to full-list screens for the same date. Any failure while
 * loading shows an error toast and closes the screen.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class ActivityReportDisplay extends ThisAppCompatActivity {
    /**
     * This is the intent key callers use to pass the report date. The links to the full events and
     * notifications lists send the date under the same string.
     */
    public static final String EXTRA_REPORT_DATE = "report_date";

    private Statistics.Statistic mReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_display);

        Utility.ScrollHelper.setup(this, false);
        loadReport();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void loadReport() {
        try {
            String dateStr = getIntent().getStringExtra(EXTRA_REPORT_DATE);
            // A null or empty date is sent to the catch block, which shows the error toast and
            // finishes the activity.
            if (dateStr == null || dateStr.isEmpty()) {
                throw new NullPointerException("missing information");
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // The report is looked up by the parsed day. An unparseable string throws here and
            // takes the same error path.
            mReport = Statistics.get(this, sdf.parse(dateStr));

            Date date = sdf.parse(dateStr);
            // The title follows the same today, yesterday or formatted-date rule as the rows in
            // the report list.
            if (DateUtils.isToday(date.getTime())) {
                Utility.ToolbarHelper.setup(this, getString(R.string.today));
            } else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
                Utility.ToolbarHelper.setup(this, getString(R.string.yesterday));
            } else {
                Utility.ToolbarHelper.setup(this, Utility.dateToStringSimple(this, date.getTime()));
            }

            // The sections are only filled after the report has loaded and the toolbar is set, so
            // any exception they throw is caught by the same error path.
            setupOnCreate();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupOnCreate() {
        ((TextView) findViewById(R.id.blockedToday)).setText(String.valueOf(mReport.getBlockAmount()));

        setupBlockedApps();
        setupNewDetectedApps();
        setupEvents();
        setupNotifications();
    }

    private void setupBlockedApps() {
        TextView proApps = findViewById(R.id.proApps);
        TextView appsText = findViewById(R.id.appsText);
        RecyclerView appsRecyclerView = findViewById(R.id.appsRecyclerView);

        // The pro label is always hidden on this screen.
        proApps.setVisibility(View.GONE);

        // Passing the list through a HashSet drops duplicate entries, so each app appears once.
        // The resulting order is the set's iteration order, not the order in which entries were
        // recorded.
        ArrayList<String> blockedApps = new ArrayList<>(new HashSet<>(mReport.blockedApps));

        if (mReport != null && blockedApps.size() > 0) {
            appsText.setVisibility(View.GONE);

            // A five-column grid is used. With nested scrolling turned off, the grid does not
            // scroll by itself but moves with the surrounding screen.
            appsRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            appsRecyclerView.setHasFixedSize(true);
            appsRecyclerView.setNestedScrollingEnabled(false);
            appsRecyclerView.setItemAnimator(null);
            appsRecyclerView.setAdapter(new ActivityConsole.BlockedAdapter(this, blockedApps));
            // dpToInt converts the 10 dp bottom padding to pixels for the current screen density.
            appsRecyclerView.setPadding(0, 0, 0, Utility.dpToInt(this, 10));
        } else {
            appsRecyclerView.setVisibility(View.GONE);
            appsText.setText(getString(R.string.no_blocked_apps_protocolled));
        }
        // The blocked apps section never shows its link to a full list, whether or not there are
        // entries.
        findViewById(R.id.appsAll).setVisibility(View.GONE);
    }

    private void setupNewDetectedApps() {
        TextView appsNewText = findViewById(R.id.appsNewText);
        RecyclerView appsNewRecyclerView = findViewById(R.id.appsNewRecyclerView);

        // Duplicates are dropped here the same way as for blocked apps.
        ArrayList<String> newDetectedApps = new ArrayList<>(new HashSet<>(mReport.newDetectedApps));

        if (mReport != null && newDetectedApps.size() > 0) {
            appsNewText.setVisibility(View.GONE);

            appsNewRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            appsNewRecyclerView.setHasFixedSize(true);
            appsNewRecyclerView.setNestedScrollingEnabled(false);
            appsNewRecyclerView.setItemAnimator(null);
            appsNewRecyclerView.setAdapter(new ActivityConsole.BlockedAdapter(this, newDetectedApps));
            appsNewRecyclerView.setPadding(0, 0, 0, Utility.dpToInt(this, 10));
        } else {
            appsNewRecyclerView.setVisibility(View.GONE);
            appsNewText.setText(getString(R.string.no_new_deteced_apps_protocolled));
        }
    }

    private void setupEvents() {
        TextView eventsText = findViewById(R.id.eventsText);
        RecyclerView eventsRecyclerView = findViewById(R.id.eventsRecyclerView);

        if (mReport != null && mReport.logfile.size() > 0) {
            eventsText.setVisibility(View.GONE);

            eventsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            eventsRecyclerView.setHasFixedSize(true);
            eventsRecyclerView.setNestedScrollingEnabled(false);
            eventsRecyclerView.setItemAnimator(null);
            eventsRecyclerView.setAdapter(new ActivityConsole.LogfileAdapter(this, mReport.logfile, true));
        } else {
            eventsText.setText(getString(R.string.no_logfile_protocolled));
            eventsRecyclerView.setVisibility(View.GONE);
            // With no events, the link to the full event list is hidden together with the list.
            findViewById(R.id.eventsAll).setVisibility(View.GONE);
        }
        // The click listener is attached even when the link is hidden. It opens the full log for
        // this report's date.
        findViewById(R.id.eventsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityLogfile.class);
                intent.putExtra("report_date", mReport.date);
                startActivity(intent);
            }
        });
    }

    private void setupNotifications() {
        TextView proNotifications = findViewById(R.id.proNotifications);
        TextView notificationText = findViewById(R.id.notificationText);
        RecyclerView notificationRecyclerView = findViewById(R.id.notificationRecyclerView);

        proNotifications.setVisibility(View.GONE);

        if (mReport != null && mReport.notifications.size() > 0) {
            notificationText.setVisibility(View.GONE);

            notificationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            notificationRecyclerView.setHasFixedSize(true);
            notificationRecyclerView.setNestedScrollingEnabled(false);
            notificationRecyclerView.setItemAnimator(null);
            notificationRecyclerView.setAdapter(new ActivityConsole.NotificationAdapter(this, mReport.notifications, true));
        } else {
            notificationText.setText(getString(R.string.no_notifications_protocolled));
            notificationRecyclerView.setVisibility(View.GONE);
            // With no notifications, the link to the full notification list is hidden, just as for
            // events.
            findViewById(R.id.notificationsAll).setVisibility(View.GONE);
        }
        findViewById(R.id.notificationsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityNotificationAll.class);
                intent.putExtra("report_date", mReport.date);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the activity itself, so the anonymous click listeners can pass it as an Intent
     * context without writing ActivityReportDisplay.this.
     */
    private Context getContext() {
        return this;
    }
}
