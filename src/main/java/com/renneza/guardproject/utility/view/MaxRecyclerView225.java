/*
 * A `RecyclerView` whose measured height is capped at `maxHeight` dp, 225 by default; width is
 * measured as usual.
 */
package com.renneza.guardproject.utility.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.utility.Utility;

public class MaxRecyclerView225 extends RecyclerView {
    /**
     * In dp, converted to pixels at every measure; changing it takes effect on the next layout
     * pass.
     */
    public int maxHeight = 225;
    private Context context;

    public MaxRecyclerView225(Context context) {
        super(context);
        this.context = context;
    }

    public MaxRecyclerView225(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MaxRecyclerView225(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(Utility.dpToInt(context, maxHeight), MeasureSpec.AT_MOST);
        int hSpec = maxHeightSpec;
        // The `AT_MOST` mode bits make both specs negative ints. So the test holds only when the
        // parent also passes `AT_MOST` with a size no larger than the cap, and then the parent's
        // tighter limit is kept. `EXACTLY` and `UNSPECIFIED` specs are non-negative, so they are
        // always replaced by the `AT_MOST` cap.
        if (heightSpec <= maxHeightSpec)
            hSpec = heightSpec;

        super.onMeasure(widthSpec, hSpec);
    }
}
