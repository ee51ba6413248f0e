/*
 * Shows a console screen with blocking counters, a grid of recently blocked app icons, a chart of
 * detections over recent days, and links to the whitelist and to purchasing. All data comes from
 * TinyDB keys: detected_today and detected_overall for the counters, last_blocked_apps for the
 * grid and detected_last_days for the chart. onCreate branches on whether the user is pro or
 * bought packet 2. Without either, the purchase banner stays, the grid is disabled and never given
 * an adapter, and the chart is drawn with zeros. With either, the real data is loaded and the
 * banner is hidden, and onResume refreshes the grid again.
 */
package com.renneza.mglibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneza.mglibrary.whitelist.Whitelist;

import java.util.ArrayList;
import java.util.Collections;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class ProtectionConsole extends MyApplication {

    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_protection_console);

        TextView getFullVersion = (TextView) findViewById(R.id.get_pro);
        gridView = (GridView) findViewById(R.id.gridView);

        // Not entitled: the pro dialog opens at once, the get_pro text opens the InApp purchase
        // screen, and the grid stays disabled with no adapter set.
        if (!MyApplication.isPro(this) && !MyApplication.boughtPacket2(this)) {
            MyApplication.openProDialog(this, R.drawable.ic_pro_pc);
            getFullVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profintent = new Intent(ProtectionConsole.this, InApp.class);
                    startActivity(profintent);
                }
            });
            gridView.setEnabled(false);
        } else {
            loadLastBlocked();
            setBlockStatistics();
            LinearLayout only_pro = (LinearLayout) findViewById(R.id.only_pro);
            getFullVersion.setVisibility(View.GONE);
            only_pro.setVisibility(View.GONE);
        }
        // These two run in both branches; setGraph itself hides the real values from users who are
        // not entitled.
        setWhitelistConnection();
        setGraph();

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setWhitelistConnection() {
        findViewById(R.id.whitelistmanager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Whitelist.class));
            }
        });
    }

    private void setBlockStatistics() {
        TextView detected_overall = (TextView) findViewById(R.id.blocked_overall);
        TextView blocked_today = (TextView) findViewById(R.id.blocked_today);

        blocked_today.setText(String.valueOf(tinyDB.getInt("detected_today", 0)));
        detected_overall.setText(String.valueOf(tinyDB.getInt("detected_overall", 0)));
    }

    /**
     * Adds one point per stored day, with x being the list index. Entitled users see the stored
     * counts, and others get the same number of points, all at zero. Example: detected_last_days
     * [3, 5, 2] plots (0,3),(1,5),(2,2) for a pro user and (0,0),(1,0),(2,0) otherwise. An empty
     * list adds an empty series.
     */
    private void setGraph() {
        LinearLayout graph = (LinearLayout) findViewById(R.id.graph);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("");
        ArrayList<Integer> values = tinyDB.getListInt("detected_last_days");

        for (int i = 0; i < values.size(); i++) {
            if (MyApplication.isPro(this) || MyApplication.boughtPacket2(this)) {
                series.add(i, values.get(i));
            } else {
                series.add(i, 0);
            }
        }
        dataset.addSeries(series);
        graph.addView(ChartFactory.getLineChartView(this, dataset, Graph.design(this)));
    }

    private void loadLastBlocked() {
        gridView.setAdapter(new GridViewAdapter(this, tinyDB.getListString("last_blocked_apps")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the adapter on every resume, so the grid shows the current last_blocked_apps
        // list, for example after returning from the whitelist screen.
        if (MyApplication.isPro(this) || MyApplication.boughtPacket2(this))
            try {
                loadLastBlocked();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
    }

    /**
     * Adapter for a fixed eight-cell icon grid. Item ids are all 0, and getItem indexes the
     * reversed list directly.
     */
    private class GridViewAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<String> last_blocked_apps;
        private PackageManager packageManager;

        private GridViewAdapter(Context context, ArrayList<String> last_blocked_apps) {
            this.context = context;
            this.last_blocked_apps = last_blocked_apps;

            // Reverses the given list in place, so the entry stored last is shown in the first
            // cell.
            Collections.reverse(this.last_blocked_apps);
            packageManager = context.getPackageManager();
        }

        @Override
        public int getCount() {
            // Always eight cells whatever the list size; getView fills positions past the end with
            // an empty image. With three stored apps, cells 0 to 2 show icons and cells 3 to 7
            // stay blank.
            return 8;
        }

        @Override
        public String getItem(int position) {
            return last_blocked_apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            int pad = MyApplication.dpToPx(context, 5);

            // Recycled views keep their size, scale type and padding, so only new ImageViews get
            // the 60 dp square with 5 dp padding.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(MyApplication.dpToPx(context, 60), MyApplication.dpToPx(context, 60)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(pad, pad, pad, pad);
            }

            // An app that is no longer installed (NameNotFoundException) and a position beyond the
            // list (IndexOutOfBoundsException) both clear the image, so a recycled cell does not
            // keep an older icon.
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(last_blocked_apps.get(position), 0);
                imageView.setImageDrawable(packageManager.getApplicationIcon(info));
            } catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException e) {
                imageView.setImageResource(0);
            }
            return imageView;
        }
    }
}
