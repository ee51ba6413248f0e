/*
 * Feeds a pager with four first-launch pages. Each page is a fragment that inflates the same page
 * layout and puts a different mipmap image into its image view. All four fragments are built once
 * in the constructor, and the array order is the page order. `getCount` is the array length, so
 * adding a page means adding a class and an array entry.
 */
package com.renneza.guardproject.utility.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renneza.guardproject.R;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);

        // Create all the Fragments that we need to display.
        this.fragments = new Fragment[]{new FirstlaunchPage1(), new FirstlaunchPage2(),
                new FirstlaunchPage3(), new FirstlaunchPage4()};
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same prebuilt instance for a position every time. `FragmentPagerAdapter`
        // calls this only when no fragment for that position is already held by the
        // `FragmentManager`.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    /**
     * The four page classes differ only in their `resource` field; this one shows the first image.
     */
    public static class FirstlaunchPage1 extends Fragment {
        private int resource = R.mipmap.fw_1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // `attachToRoot` is false because the pager adds the returned view to its container
            // itself.
            View mView = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);

            ((ImageView) mView.findViewById(R.id.image)).setImageResource(this.resource);
            return mView;
        }
    }

    /**
     * Second page; same layout, second image.
     */
    public static class FirstlaunchPage2 extends Fragment {
        private int resource = R.mipmap.fw_2;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mView = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);

            ((ImageView) mView.findViewById(R.id.image)).setImageResource(this.resource);
            return mView;
        }
    }

    /**
     * Third page; same layout, third image.
     */
    public static class FirstlaunchPage3 extends Fragment {
        private int resource = R.mipmap.fw_3;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mView = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);

            ((ImageView) mView.findViewById(R.id.image)).setImageResource(this.resource);
            return mView;
        }
    }

    /**
     * Fourth and last page; same layout, fourth image.
     */
    public static class FirstlaunchPage4 extends Fragment {
        private int resource = R.mipmap.fw_4;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mView = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);

            ((ImageView) mView.findViewById(R.id.image)).setImageResource(this.resource);
            return mView;
        }
    }
}
