/*
 * Shows two lists of installed apps the user has excluded, one for today and one for always, with
 * each app's icon, its label and a cross that takes it off its list. The package names come from
 * Statistics. onResume rebuilds both adapters from Statistics every time the screen is shown, and
 * update then resizes the lists and refreshes the counts in their titles. Removing a row changes
 * Statistics and the adapter's list together, then calls update.
 */
package com.renneza.mglibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class Ignored extends MyApplication {
    private TextView title_today, title_always;
    private ListView lv_today;
    private ListView lv_always;
    private ScrollView scrollView;
    private PackageManager packageManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ignored);
        // Views are looked up once here; the lists are not filled until onResume calls init.
        setup();

        View b_close = findViewById(R.id.b_close);
        b_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setup() {
        title_today = findViewById(R.id.title_ignore_today);
        title_always = findViewById(R.id.title_ignore_always);
        lv_today = findViewById(R.id.ignore_today);
        lv_always = findViewById(R.id.ignore_always);
        scrollView = findViewById(R.id.scrollView);
        packageManager = getPackageManager();
    }

    private void init() {
        lv_today.setAdapter(new IgnoredAdapter(Ignored.this, Statistics.getIgnoreToday(Ignored.this), Type.Today));
        lv_always.setAdapter(new IgnoredAdapter(Ignored.this, Statistics.getIgnoreAlways(Ignored.this), Type.Always));

        // Both lists are rebuilt on each resume, so the scroll view is moved back to the top.
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        update();
    }

    /**
     * Needs the adapters set by init, because the titles read their counts. Example: two entries
     * for today give a title of "2 " followed by the ignored_today text.
     */
    private void update() {

        setListViewHeightBasedOnChildren(lv_today);
        setListViewHeightBasedOnChildren(lv_always);

        title_today.setText(lv_today.getAdapter().getCount() + " " + getResources().getString(R.string.ignored_today));
        title_always.setText(lv_always.getAdapter().getCount() + " " + getResources().getString(R.string.ignored_always));
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    private enum Type {
        Today, Always
    }

    /**
     * A ListView inside a ScrollView does not size itself to its content, so the height is set by
     * hand. Example: 3 rows give padding + 3×60 + 2×5, each value passed through dpToPx.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // Works only for lists that hold an IgnoredAdapter; any other adapter type would fail the
        // cast.
        IgnoredAdapter listAdapter = (IgnoredAdapter) listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // Each row is counted with a fixed height
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += dpToPx(Ignored.this, 60);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The 5 dp gaps sit only between rows, so an empty list gets max(-1, 0) = 0 gaps and its
        // height is just the padding.
        params.height = totalHeight + (dpToPx(Ignored.this, 5) * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
    }

    private class IgnoredAdapter extends BaseAdapter implements ListAdapter {
        /**
         * The constructor replaces this empty list with its argument. The adapter keeps that list
         * and removes from it directly when a cross is tapped.
         */
        private ArrayList<String> array = new ArrayList<>();
        private Context context;
        private Type type;

        IgnoredAdapter(Context context, ArrayList<String> array, Type type) {
            this.context = context;
            this.array = array;
            this.type = type;
        }

        @Override
        public int getCount() {
            return array.size();
        }

        @Override
        public Object getItem(int pos) {
            return array.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows are reused when the list passes an old view back, so each branch below sets the
            // icon, the text and the cross listener again.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.adapter_ignored, null);
            }

            final ImageView symbol = view.findViewById(R.id.symbol);
            TextView tf_titel = view.findViewById(R.id.tf_titel);
            final ImageView cross = view.findViewById(R.id.cross);

            try {
                // Each entry is a package name; looking it up gives the app's icon and its
                // user-visible label.
                final ApplicationInfo entry = packageManager.getApplicationInfo(array.get(position), 0);
                Drawable d = packageManager.getApplicationIcon(entry);
                symbol.setImageDrawable(d);
                tf_titel.setText(entry.loadLabel(packageManager).toString());
                cross.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (array.contains(array.get(position))) {
                            if (type == Type.Today) {
                                Statistics.removeIgnoreToday(context, array.get(position));
                            } else {
                                Statistics.removeIgnoreAlways(context, array.get(position));
                            }
                            // indexOf finds the first equal name, so if a name appears more than
                            // once, its first copy is the one removed.
                            array.remove(array.indexOf(array.get(position)));
                            notifyDataSetChanged();
                            // The outer update runs after the adapter change, so the list height
                            // and the title count each drop by one row.
                            update();
                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A package that is no longer installed is removed from the stored list. The
                // adapter's list is not changed here, so the package still counts until the lists
                // are rebuilt in onResume. A reused row shows no other app, and its cross does
                // nothing.
                symbol.setImageDrawable(null);
                tf_titel.setText(array.get(position));
                cross.setOnClickListener(null);
                if (type == Type.Today) {
                    Statistics.removeIgnoreToday(context, array.get(position));
                } else {
                    Statistics.removeIgnoreAlways(context, array.get(position));
                }
            }

            return view;
        }
    }
}
