/*
 * Activity base that loads the drawer layout and fills the side navigation drawer with a list of
 * sections that each open their own screen, four footer buttons, today's and overall detection
 * counts, and a line chart of recent days. Subclasses call onCreate first so the content view is
 * set before they look up their own views. Counts and chart are refreshed when the drawer is first
 * set up, once per opening on the first slide event, and on resume while the drawer is open. The
 * counts and chart values depend on whether the second packet was bought.
 */
package com.renneza.mglibrary.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renneza.mglibrary.Graph;
import com.renneza.mglibrary.InApp;
import com.renneza.mglibrary.MyApplication;
import com.renneza.mglibrary.NotificationCenter;
import com.renneza.mglibrary.ProtectionConsole;
import com.renneza.mglibrary.R;
import com.renneza.mglibrary.Settings;
import com.renneza.mglibrary.Settings.Section;
import com.renneza.mglibrary.Settings.Type;
import com.renneza.mglibrary.intelligence.DeepDetective;
import com.renneza.mglibrary.whitelist.Whitelist;

import java.util.ArrayList;
import java.util.Arrays;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class Sidebar extends MyApplication {

    private DrawerLayout drawer;
    private ListView listView;
    private LinearLayout graph;
    private TextView blocked_today, blocked_overall;
    private XYMultipleSeriesRenderer design;
    /**
     * Guards the drawer slide listener so updateDrawer runs only on the first slide event of each
     * opening; cleared in onDrawerClosed.
     */
    private boolean updatingCounts = false;

    /**
     * The order here is the order shown in the list; the InApp entry must stay last because
     * setSideDrawer drops the last element for pro users.
     */
    private ArrayList<Section> sections = new ArrayList<>(Arrays.asList(new Section(Type.ProtectionConsole, R.mipmap.ic_menu_auto_prot, R.string.protection_console),
            new Section(Type.DeepDetective, R.mipmap.ic_menu_star2, R.string.menu_deep_detective),
            new Section(Type.Whitelist, R.mipmap.ic_menu_autorun, R.string.whitelist_manager),
            new Section(Type.NotificationCenter, R.mipmap.ic_menu_notification, R.string.notification_center),
            new Section(Type.Configuration, R.mipmap.ic_settings, R.string.menu_settings),
            new Section(Type.InApp, R.mipmap.ic_menu_like2, R.string.title_inapp)));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_drawer);

        setSideDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes counts that may have changed while another screen was in front; a closed
        // drawer is refreshed on its next slide instead.
        if (boughtPacket2(this) && isDrawerOpen())
            updateDrawer();
    }

    // NAVIGATION DRAWER
    private void setSideDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        graph = findViewById(R.id.graph);
        listView = findViewById(R.id.listView);
        blocked_today = findViewById(R.id.blocked_today);
        blocked_overall = findViewById(R.id.blocked_overall);

        // The renderer is built once and reused each time setGraph rebuilds the chart.
        design = Graph.drawerDesign(this);

        // pro users don't need the in-app entry, which is the last one
        if (isPro(this))
            sections.remove(sections.size() - 1);

        // Runs after the pro removal above, so the adapter only ever sees the final section list.
        setSideListView();
        setBottomMenu();
        updateDrawer();

        final ImageView b_open_settings = findViewById(R.id.b_open_settings);
        b_open_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The offset goes from 0 to 1, so the settings button turns up to 140 degrees, 70
                // at half open.
                b_open_settings.setRotation(slideOffset * 140);

                if (!updatingCounts) {
                    updatingCounts = true;
                    updateDrawer();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                updatingCounts = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    private void setSideListView() {
        listView.setAdapter(new SidebarListView(this, sections));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on the section type rather than the position, so removing the InApp
                // entry shifts no mapping; positions index the same list the adapter shows.
                switch (sections.get(position).getType()) {
                    case ProtectionConsole:
                        startActivity(new Intent(Sidebar.this, ProtectionConsole.class));
                        break;
                    case Whitelist:
                        startActivity(new Intent(Sidebar.this, Whitelist.class));
                        break;
                    case Configuration:
                        startActivity(new Intent(Sidebar.this, Settings.class));
                        break;
                    case NotificationCenter:
                        startActivity(new Intent(Sidebar.this, NotificationCenter.class));
                        break;
                    case InApp:
                        startActivity(new Intent(Sidebar.this, InApp.class));
                        break;
                    case DeepDetective:
                        startActivity(new Intent(Sidebar.this, DeepDetective.class));
                        break;
                }
            }
        });
    }

    private void setBottomMenu() {
        findViewById(R.id.b_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.help(Sidebar.this);
            }
        });
        findViewById(R.id.b_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.like(Sidebar.this);
            }
        });
        findViewById(R.id.b_moreapps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.devPage(Sidebar.this);
            }
        });
        findViewById(R.id.b_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.share(Sidebar.this);
            }
        });
    }

    private void setGraph() {
        try {
            // Drops the previous chart so repeated refreshes do not stack charts inside the
            // container; a null pointer here is ignored.
            graph.removeAllViews();
        } catch (NullPointerException ignore) {
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries incomingSeries = new XYSeries("");

        ArrayList<Integer> listInt = tinyDB.getListInt("detected_last_days");
        // X is the day index and Y the stored count; without the second packet each point is 0, so
        // the chart keeps the same length but stays flat, and an empty list gives an empty series.
        for (int i = 0; i < listInt.size(); i++)
            incomingSeries.add(i, boughtPacket2(this) ? listInt.get(i) : 0);

        dataset.addSeries(incomingSeries);

        GraphicalView lineChartView = ChartFactory.getLineChartView(this, dataset, design);
        graph.addView(lineChartView);

        // The listener is set again on every redraw; tapping the chart opens the protection
        // console.
        graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Sidebar.this, ProtectionConsole.class));
            }
        });
    }

    public void updateDrawer() {
        // Without the second packet the count fields keep whatever text they had while the graph
        // is still redrawn; missing keys read as 0.
        if (boughtPacket2(this)) {
            blocked_today.setText(String.valueOf(tinyDB.getInt("detected_today", 0)));
            blocked_overall.setText(String.valueOf(tinyDB.getInt("detected_overall", 0)));
        }
        setGraph();
    }

    public void closeDrawer() {
        // Closes only when open, so calling this on a closed drawer does nothing.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }
}
