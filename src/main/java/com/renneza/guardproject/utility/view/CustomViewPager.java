/*
 * ViewPager subclass with no behaviour of its own; both constructors pass straight to ViewPager,
 * and the two-argument one serves inflation from layout XML.
 */
package com.renneza.guardproject.utility.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The page view of FirstWizard's layout.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
