/*
 * Shows a four-page introduction on the app's first launch, then hands off to Main. onCreate reads
 * the "firstLaunch" flag from TinyDB. If the flag is unset, it clears it, sets "has_update" and
 * builds a ViewPager with a bottom button. A page-change listener swaps the indicator image, the
 * button label and the button's click target on each selection. The last page's button opens Main,
 * and every later launch goes straight there.
 */
package com.renneza.microguardprofessional;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneza.mglibrary.Language;
import com.renneza.mglibrary.Main;
import com.renneza.mglibrary.Statistics;
import com.renneza.mglibrary.TabsPagerAdapter;
import com.renneza.mglibrary.TinyDB;

public class Firstlaunch extends FragmentActivity {

    /**
     * Becomes true once page 1, 2 or 3 is selected; the initial button listener checks it before
     * moving to page 1.
     */
    private boolean changed = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TinyDB db = new TinyDB(this);
        Language.firstlaunch(this);
        // The default of true makes a missing key count as a first launch; the flag is written
        // false before the UI is built, so the introduction appears once even if the user leaves
        // partway through.
        if (db.getBoolean("firstLaunch", true)) {

            db.putBoolean("firstLaunch", false);
            db.putBoolean("has_update", true);
            setContentView(R.layout.fragment_firstlaunch);

            final TabsPagerAdapter mTabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
            final ImageView ic_navigation = (ImageView) findViewById(R.id.navigation);
            final LinearLayout b_firstlaunch = (LinearLayout) findViewById(R.id.b_firstlaunch);
            final TextView tf_buttonfirstlaunch = (TextView) findViewById(R.id.tf_buttonfirstlaunch);
            final ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);


            mViewPager.setAdapter(mTabsPagerAdapter);
            mViewPager.setCurrentItem(0);
            // This listener applies only until the first onPageSelected call replaces it.
            b_firstlaunch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!changed) {
                        mViewPager.setCurrentItem(1);
                    }
                }
            });

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Each branch sets the page's indicator and label and installs a listener that
                // selects the next index; for example, on index 2 a click selects 3, whose branch
                // changes the label to get_started. Indexes outside 0–3 change nothing.
                public void onPageSelected(int index) {
                    if (index == 0) {
                        ic_navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_1));
                        tf_buttonfirstlaunch.setText(getResources().getString(R.string.weiter));
                        b_firstlaunch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mViewPager.setCurrentItem(1);
                            }
                        });
                    } else if (index == 1) {
                        changed = true;
                        ic_navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_2));
                        tf_buttonfirstlaunch.setText(getResources().getString(R.string.weiter));
                        b_firstlaunch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mViewPager.setCurrentItem(2);
                            }
                        });
                    } else if (index == 2) {
                        changed = true;
                        ic_navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_3));
                        tf_buttonfirstlaunch.setText(getResources().getString(R.string.weiter));
                        b_firstlaunch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mViewPager.setCurrentItem(3);
                            }
                        });
                    } else if (index == 3) {
                        changed = true;
                        ic_navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_4));
                        tf_buttonfirstlaunch.setText(getResources().getString(R.string.get_started));
                        b_firstlaunch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Finishing after starting Main keeps the introduction off the
                                // back stack.
                                startActivity(new Intent(getApplicationContext(), Main.class));
                                finish();
                            }
                        });
                    }
                }

                // Required by the interface; only page selection drives the UI.
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageScrollStateChanged(int state) {
                }
            });

            Statistics.create(this);
        } else {
            // The flag is already false, so this launch skips the introduction and finishes at
            // once.
            startActivity(new Intent(getApplicationContext(), Main.class));
            finish();
        }
    }
}
