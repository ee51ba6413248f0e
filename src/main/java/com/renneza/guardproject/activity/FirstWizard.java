/*
 * Shows a one-time introductory pager on the first launch and otherwise forwards straight to
 * StartActivity. A TinyDB flag decides which path runs and is cleared at once, so the wizard
 * appears only once. On that run it picks the language, starts the signature and pro checks,
 * builds one indicator dot per page, and fades in new title and description texts on each page
 * change. Both the skip button and every later launch end in skipFirstlaunch, which opens
 * StartActivity and finishes this activity.
 */
package com.renneza.guardproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.adapter.TabsPagerAdapter;
import com.renneza.guardproject.utility.language.Language;
import com.renneza.guardproject.utility.view.CustomViewPager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class FirstWizard extends AppCompatActivity {

    /**
     * Row of indicator dots, one child per pager page; setPos indexes into it by page position.
     */
    private LinearLayout mPos;
    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tinyDB = new TinyDB(this);

        if (isFirstlaunch()) {
            // Cleared before any setup, so leaving the wizard part-way still counts as the first
            // launch having happened.
            tinyDB.putBoolean("firstLaunch", false);

            // The theme is set before setContentView so the inflated views use it.
            setTheme(R.style.AppTheme_Base_Light);
            setContentView(R.layout.activity_firstwizard);

            initFirstlaunch();

            mPos = findViewById(R.id.mPos);
            TextView mTitle = findViewById(R.id.mTitle);
            TextView mDesc = findViewById(R.id.mDesc);
            Button mSkip = findViewById(R.id.mSkip);
            CustomViewPager viewPager = findViewById(R.id.mViewPager);

            mSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipFirstlaunch();
                }
            });

            mTitle.setText(getString(R.string.app_name));
            mDesc.setText(R.string.fw_desc_1);
            // The pager starts fully transparent and fades in over 500 ms.
            fade(true, viewPager, 500);

            final TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            // Keeping as many pages as the adapter holds means no page is torn down while swiping
            // through the wizard.
            viewPager.setOffscreenPageLimit(adapter.getCount());
            OverScrollDecoratorHelper.setUpOverScroll(viewPager);

            // Each dot is 10 dp square with 2.5 dp on every side; the first dot starts grey to
            // match page 0, which the pager shows first.
            int dpMargin = Utility.dpToInt(this, 2.5);
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = new View(this);
                mPos.addView(view, i);
                view.setBackgroundResource(i == 0 ? R.drawable.fw_circle_grey : R.drawable.fw_circle_white);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
                lp.height = Utility.dpToInt(this, 10.0);
                lp.width = Utility.dpToInt(this, 10.0);
                view.setLayoutParams(lp);
            }

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    setPos(position);

                    // Only positions 0 to 3 change the texts; any other position updates just the
                    // dots. The last page turns the skip button into a start button.
                    switch (position) {
                        case 0:
                            setText(getString(R.string.app_name), mTitle);
                            setText(getString(R.string.fw_desc_1), mDesc);
                            break;
                        case 1:
                            setText(getString(R.string.fw_title_2), mTitle);
                            setText(getString(R.string.fw_desc_2), mDesc);
                            mSkip.setText(getString(R.string.skip));
                            break;
                        case 2:
                            setText(getString(R.string.fw_title_3), mTitle);
                            setText(getString(R.string.fw_desc_4), mDesc);
                            mSkip.setText(getString(R.string.skip));
                            break;
                        case 3:
                            setText("Deep Detective™", mTitle);
                            setText(getString(R.string.fw_desc_3), mDesc);
                            mSkip.setText(R.string.start);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        } else {
            skipFirstlaunch();
        }
    }

    /**
     * Resets every dot to white and then greys the one at i, so exactly one dot is marked; i must
     * be below the number of dots.
     */
    private void setPos(int i) {
        for (int j = 0; j < mPos.getChildCount(); j++) {
            View view = mPos.getChildAt(j);
            view.setBackgroundResource(R.drawable.fw_circle_white);
        }
        mPos.getChildAt(i).setBackgroundResource(R.drawable.fw_circle_grey);
    }

    /**
     * Jumps the view to its start alpha (0 to fade in, 1 to fade out) and animates to the other
     * end over duration milliseconds.
     */
    private void fade(final boolean in, final View view, int duration) {
        view.setAlpha(in ? 0 : 1);
        view.animate().alpha(in ? 1f : 0f).setDuration(duration);
    }

    /**
     * Fades the view out over 200 ms, then after the same 200 ms swaps the text and fades it back
     * in, so the change happens while the view is invisible.
     */
    private void setText(final String text, final TextView view) {
        fade(false, view, 200);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
                fade(true, view, 200);
            }
        }, 200);
    }

    private boolean isFirstlaunch() {
        // Defaults to true when the key was never written, as on a fresh install.
        return tinyDB.getBoolean("firstLaunch", true);
    }

    private void initFirstlaunch() {
        // If the device language is in the supported list it is stored and loaded; otherwise the
        // stored choice, or English when none is stored, is loaded.
        String language = Locale.getDefault().getLanguage();

        List<String> list = Arrays.asList(getResources().getStringArray(R.array.supported_lang));
        if (list.contains(language)) {
            tinyDB.putString("language", language);
            Language.load(this, language);
        } else {
            Language.load(this, tinyDB.getString("language", "en"));
        }
        // Written false here so the extra signature update in skipFirstlaunch does not also run on
        // the first launch.
        tinyDB.putBoolean("get_missing_shas", false);

        Signature.update(this, null);
        ThisAppCompatActivity.checkProfessional(this, null);
    }

    private void skipFirstlaunch() {
        // The extra update runs only when the key is true or absent, and the key is cleared first
        // so it runs once.
        if (tinyDB.getBoolean("get_missing_shas", true)) {
            tinyDB.putBoolean("get_missing_shas", false);
            Signature.update(this, "dd-9065", null, false);
        }

        startActivity(new Intent(getApplicationContext(), StartActivity.class));
        // Finishing takes the wizard off the back stack, so going back from StartActivity does not
        // return here.
        finish();
    }
}
