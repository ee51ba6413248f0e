/*
 * Adds a sliding bottom panel with today's log to the drawer screen built by the parent class,
 * whose onCreate must run first so the layout exists before these views are looked up. Sliding the
 * panel fades in the options icon, turns the pull-up arrow and, once per opening, refills the log
 * text from the stored list. The options icon opens a popup whose first entry clears today's log
 * and is enabled only when that list has entries.
 */
package com.renneza.mglibrary.navigation;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renneza.mglibrary.Logfile;
import com.renneza.mglibrary.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BottomPanel extends Sidebar {

    private TextView logfile;
    private ImageView sliding_pullup, logfile_options;
    private SlidingUpPanelLayout bottomPanel;
    /**
     * Set on the first slide event and cleared only when the panel reaches COLLAPSED, so the log
     * is rebuilt once per opening rather than on every slide frame.
     */
    private boolean updatingLogfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBottomPanel();
    }

    private void setBottomPanel() {
        logfile = findViewById(R.id.logfile);
        sliding_pullup = findViewById(R.id.sliding_pullup);
        logfile_options = findViewById(R.id.logfile_options);
        bottomPanel = findViewById(R.id.sliding_layout);

        setLogfileMenu();
        setLogfileMenuAlpha(0f);

        bottomPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        bottomPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                setLogfileMenuAlpha(slideOffset);
                // The offset runs from 0 when collapsed to 1 when expanded, so the arrow turns 0
                // to 180 degrees, pointing sideways at 90 when half open.
                sliding_pullup.setRotation(slideOffset * 180);

                if (!updatingLogfile) {
                    updatingLogfile = true;
                    logfile.setText("");
                    // Each entry is prepended, so the last list entry ends up on top: for [a, b,
                    // c] the text becomes c, b, a, each followed by a newline.
                    for (String s : tinyDB.getListString("Logfile_today"))
                        logfile.setText(s + "\n" + logfile.getText());
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    updatingLogfile = false;
            }
        });
    }

    private void setLogfileMenu() {
        PopupMenu popupMenu = new PopupMenu(this, logfile_options);
        popupMenu.inflate(R.menu.logfile_menu);


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item == popupMenu.getMenu().getItem(0))
                    Logfile.clearToday(BottomPanel.this, logfile);

                return false;
            }
        });

        logfile_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.getMenu().getItem(0).setEnabled(tinyDB.getListString("Logfile_today").size() == 0 ? false : true);
                popupMenu.show();
            }
        });
    }

    private void setLogfileMenuAlpha(Float alpha) {
        logfile_options.setAlpha(alpha);
        // Zero alpha also disables the icon, so the invisible icon cannot open the menu while the
        // panel is collapsed.
        logfile_options.setEnabled(alpha != 0);
    }

    public void closeBottomPanel() {
        bottomPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public boolean isBottomPanelOpen() {
        return this.bottomPanel != null && (this.bottomPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || this.bottomPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
    }
}
