/*
 * Lists every stored daily statistics report. Tapping a row opens that report, and a long press
 * starts a multi-select action mode for deleting reports. The selection is kept as adapter
 * positions in selectedItems. Whether mActionMode is non-null decides if a tap opens a row or
 * toggles its selection. Row binding reads both fields, so each change to them is followed by an
 * adapter refresh. Deleting removes the chosen entries from allStatistics, which the adapter also
 * reads. It then saves the remaining list to tinyDB with the current day's statistic put first,
 * and rebuilds the adapter.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.BasicActivity;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ActivityReportAll extends BasicActivity {
    private RecyclerView mRecyclerView;
    private ReportAdapter adapter;
    /**
     * Holds adapter positions, not Statistic objects, so the values are only valid while the list
     * they were taken from is unchanged. The action mode is cleared before the list is rebuilt
     * after a delete.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    private ActionMode mActionMode;
    /**
     * This is the same list instance the adapter reads as mItem, so removing entries here changes
     * what the adapter holds.
     */
    private List<Statistics.Statistic> allStatistics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        Utility.ToolbarHelper.setup(this, getString(R.string.header_reports_all));
        initOnCreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void initOnCreate() {
        mRecyclerView = findViewById(R.id.mRecyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        // Without an item animator, the frequent rebinding when the selection changes does not
        // play change animations on every row.
        mRecyclerView.setItemAnimator(null);

        allStatistics = Statistics.getAllStatistics(this);
        adapter = new ReportAdapter(this, allStatistics);
        mRecyclerView.setAdapter(adapter);
        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    /**
     * Only the report's date string is passed on, and ActivityReportDisplay loads the report again
     * from that date.
     */
    public void onItemClick(Statistics.Statistic report, int position) {
        Intent intent = new Intent(this, ActivityReportDisplay.class);
        intent.putExtra(ActivityReportDisplay.EXTRA_REPORT_DATE, report.date);
        startActivity(intent);
    }

    /**
     * This is an inner, non-static class so its listeners can read and change selectedItems and
     * mActionMode directly. It reuses the row layout and ViewHolder of ActivityConsole's report
     * adapter.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ActivityConsole.ReportAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private List<Statistics.Statistic> mItem;
        private Context context;

        private ReportAdapter(Context context, List<Statistics.Statistic> reports) {
            this.mItem = reports;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ActivityConsole.ReportAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.adapter_console_report, parent, false);
            return new ActivityConsole.ReportAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActivityConsole.ReportAdapter.ViewHolder holder, int position) {
            final Statistics.Statistic report = mItem.get(position);

            // Rows are recycled, so the checkbox state is set again from selectedItems on every
            // bind rather than kept in the view.
            holder.checkBox.setChecked(selectedItems.contains(position));
            holder.checkBox.setEnabled(mActionMode != null);
            holder.checkBox.setClickable(mActionMode != null);
            holder.end.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
            // The divider is hidden, but still takes up space, on the last row only.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            String dateStr = report.date;
            // Report dates are stored as yyyyMMdd strings. The parsed Date is midnight of that day
            // in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                Date date = sdf.parse(dateStr);
                if (DateUtils.isToday(date.getTime())) {
                    holder.mTitle.setText(context.getString(R.string.today));
                } else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
                    holder.mTitle.setText(context.getString(R.string.yesterday));
                } else {
                    holder.mTitle.setText(Utility.dateToStringSimple(context, date.getTime()));
                }
            } catch (Exception e) {
                holder.mTitle.setText(dateStr);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActionMode != null) {
                        // The position is read when the click happens, not captured at bind time.
                        // It is boxed to Integer so that selectedItems.remove below removes that
                        // value, not the element at that index. For example, with [2, 5], removing
                        // Integer 5 leaves [2], while remove(5) with an int would throw.
                        Integer i = holder.getAdapterPosition();
                        if (selectedItems.contains(i)) {
                            selectedItems.remove(i);
                            holder.checkBox.setChecked(false);
                        } else {
                            selectedItems.add(i);
                            holder.checkBox.setChecked(true);
                        }
                        // The action mode title always shows the current selection count followed
                        // by the word for reports.
                        mActionMode.setTitle(selectedItems.size() + " " + getString(R.string.reportsAll_report));
                    } else {
                        onItemClick(report, holder.getAdapterPosition());
                    }
                }
            };
            holder.checkBox.setOnClickListener(listener);
            holder.itemView.setOnClickListener(listener);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The first long press selects the pressed row, starts the action mode and
                    // rebinds every row so the checkboxes appear. Once the mode is active, a long
                    // press behaves like a tap and toggles the row.
                    if (mActionMode == null) {
                        selectedItems.add(holder.getAdapterPosition());
                        mActionMode = startActionMode(mActionModeCallback);
                        notifyDataSetChanged();
                    } else {
                        holder.itemView.performClick();
                    }
                    // Returning true consumes the long press, so no ordinary click is delivered
                    // after it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);

            mode.setTitle(selectedItems.size() + " " + getString(R.string.reportsAll_report));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change during prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // With nothing selected, the delete action does nothing and does not show the
                    // confirmation dialog.
                    if (!selectedItems.isEmpty()) {
                        // The dialog message is formatted with the number of selected reports, so
                        // the user confirms the exact count before anything is removed.
                        new CustomDialog(ActivityReportAll.this).setTitle(R.string.dialog_reportsAll_title).setMessage(String.format(Locale.getDefault(), getString(R.string.dialog_reportsAll_desc), selectedItems.size())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // remove from the highest index down so the lower indices stay valid
                                Collections.sort(selectedItems);
                                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                                    // The cast to int selects List.remove(int index). The Integer
                                    // overload would search for an element equal to the number
                                    // instead.
                                    allStatistics.remove((int) selectedItems.get(i));
                                }

                                // A copy is saved so that putting the current day's statistic at
                                // index 0 does not also add it to the list being displayed.
                                ArrayList<Statistics.Statistic> saveStats = new ArrayList<>(allStatistics);
                                saveStats.add(0, Statistics.get(ActivityReportAll.this, new Date()));
                                tinyDB.putListObject("savekey_statistics_new", saveStats);

                                // A new adapter is attached instead of notifying the old one, so
                                // every row is rebound from the shortened list.
                                adapter = new ReportAdapter(ActivityReportAll.this, allStatistics);
                                mRecyclerView.setAdapter(adapter);

                                // Finishing the mode runs onDestroyActionMode, which clears the
                                // now-stale positions in selectedItems.
                                mode.finish();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                    }
                    return true;
                case R.id.action_select_all:
                    // Select all works as a toggle. With 3 rows and 3 selected, the selection is
                    // cleared. With 3 rows and 1 selected, it becomes [0, 1, 2].
                    if (selectedItems.size() >= adapter.getItemCount()) {
                        selectedItems.clear();
                    } else {
                        selectedItems.clear();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            selectedItems.add(i);
                        }
                    }
                    mode.setTitle(selectedItems.size() + " " + getString(R.string.reportsAll_report));
                    // Every row is rebound so each checkbox matches the new selection.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode first makes the following rebind show rows in normal mode, with
            // the checkboxes hidden and a tap opening the report.
            mActionMode = null;
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    };
}
