/*
 * Shows one day's stored log entries in a vertical RecyclerView through
 * ActivityConsole.LogfileAdapter. The day comes from a "report_date" intent extra in yyyyMMdd
 * form. A missing extra, an unparsable date or a failure while loading the statistics shows an
 * error toast and closes the activity.
 */
package com.renneza.guardproject.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.BasicActivity;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ActivityLogfile extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        try {
            String reportDate = getIntent().getStringExtra("report_date");
            // A missing or empty extra is thrown into the same catch path, so it is handled just
            // like a parse failure.
            if (reportDate != null && !reportDate.isEmpty()) {
                Utility.ToolbarHelper.setup(this, getString(R.string.header_logs_all));
                // The date is parsed with the default locale, and Statistics.get loads that day's
                // Statistic, whose logfile feeds the adapter.
                setupRecyclerView(Statistics.get(this, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(reportDate)));
            } else {
                throw new NullPointerException("missing information");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView(Statistics.Statistic statistic) {
        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new ActivityConsole.LogfileAdapter(this, statistic.logfile, false));
        // Adds an overscroll bounce along the list's vertical axis.
        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }
}
