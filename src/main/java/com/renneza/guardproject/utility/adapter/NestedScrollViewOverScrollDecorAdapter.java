package com.renneza.guardproject.utility.adapter;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Lets the overscroll decorator bounce a NestedScrollView: it is at its start when it cannot
 * scroll up any more and at its end when it cannot scroll down. nestedScroll says whether the
 * view keeps passing its scrolling on to nested scrolling parents.
 */
public class NestedScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    private final NestedScrollView mView;

    public NestedScrollViewOverScrollDecorAdapter(NestedScrollView view, boolean nestedScroll) {
        this.mView = view;
        this.mView.setNestedScrollingEnabled(nestedScroll);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return !mView.canScrollVertically(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !mView.canScrollVertically(1);
    }
}
