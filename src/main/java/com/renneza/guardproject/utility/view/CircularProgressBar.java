/*
 * Draws a ring-shaped progress indicator. A full background ring is drawn first, and over it an
 * arc that starts at the top, with a length proportional to the progress. An optional percentage
 * can appear in the centre. `setProgress` turns the progress into a sweep angle and either jumps
 * to it or animates from the previous angle. The other setters store their value and call
 * `invalidate`, and `onDraw` repaints from the current fields, re-reading the view size each time.
 */
package com.renneza.guardproject.utility.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

public class CircularProgressBar extends View {
    /**
     * Canvas angles count clockwise from 3 o'clock, so -90 degrees is 12 o'clock.
     */
    private static final float mStartAngle = -90;
    private final Paint mPaint;
    private final Paint mPaintBack;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * The angle actually drawn. During an animation it moves from the old angle to the new one,
     * while `currentProgress` already holds the target.
     */
    private float mSweepAngle = 0;
    private float mMaxSweepAngle = 360;
    private int mMaxProgress = 100;
    private int currentProgress = 0;
    private boolean mDrawText = false;
    private boolean mRoundedCorners = true;

    /**
     * Colour resource ids, not colour values; they are resolved with `getColor` at draw time, so
     * setters must also be given resource ids.
     */
    private int mProgressColor = R.color.colorAccent;
    private int mStrokeWidth;

    private int mTextColor = R.color.colorAccent;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        // 8 dp converted to pixels by `Utility.dpToInt`.
        mStrokeWidth = Utility.dpToInt(context, 8);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPaintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBack.setColor(getResources().getColor(R.color.backgroundProgressBar));
        mPaintBack.setStrokeWidth(mStrokeWidth);
        mPaintBack.setAntiAlias(true);
        // The background paint's cap is set only here. `useRoundedCorners` later changes only the
        // progress paint, which is reconfigured on every draw.
        mPaintBack.setStrokeCap(mRoundedCorners ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        mPaintBack.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.initMeasurements();
        this.drawOutlineArc(canvas);
        if (mDrawText) this.drawText(canvas);
    }

    private void initMeasurements() {
        mViewWidth = getWidth();
        mViewHeight = getHeight();
    }

    private void drawOutlineArc(Canvas canvas) {
        // The ring fits the square of the smaller side, anchored at the top-left corner. It is
        // inset by half the stroke so the stroke stays inside. E.g. a 300x200 view with a 24 px
        // stroke gives `pad` 12 and the oval (12, 12, 188, 188).
        int diameter = Math.min(mViewWidth, mViewHeight);
        float pad = (float) (mStrokeWidth / 2.0);
        RectF outerOval = new RectF(pad, pad, diameter - pad, diameter - pad);

        mPaint.setColor(getResources().getColor(mProgressColor));
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(mRoundedCorners ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        mPaint.setStyle(Paint.Style.STROKE);

        // The sweep for `mMaxProgress` is always 360 degrees, so this draws a closed circle and
        // its start angle of 0 has no visible effect.
        canvas.drawArc(outerOval, 0, calcSweepAngleFromProgress(mMaxProgress), false, mPaintBack);
        canvas.drawArc(outerOval, mStartAngle, mSweepAngle, false, mPaint);
    }

    private void drawText(Canvas canvas) {
        // Text height is one fifth of the smaller side. The same paint is reused for text, which
        // works because `drawOutlineArc` resets stroke width, colour and style before every arc.
        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(0);
        mPaint.setColor(getResources().getColor(mTextColor));

        int xPos = (canvas.getWidth() / 2);
        // Ascent is negative and descent positive, so subtracting their average centres the text
        // vertically. E.g. ascent -30 and descent 8 put the baseline 11 px below the middle.
        int yPos = (int) ((canvas.getHeight() / 2) - ((mPaint.descent() + mPaint.ascent()) / 2));

        // The number is derived from the drawn angle, so it counts up with the animation. The cast
        // truncates, e.g. 89.9 degrees at max 100 shows "24%".
        canvas.drawText(calcProgressFromSweepAngle(mSweepAngle) + "%", xPos, yPos, mPaint);
    }

    private float calcSweepAngleFromProgress(int progress) {
        // E.g. max 100 and progress 25 give 3.6 * 25 = 90 degrees. There is no clamping, so
        // progress above the maximum sweeps past a full circle.
        return (mMaxSweepAngle / mMaxProgress) * progress;
    }

    private int calcProgressFromSweepAngle(float sweepAngle) {
        return (int) (sweepAngle * mMaxProgress / mMaxSweepAngle);
    }

    public void setProgress(int currentProgress) {
        setProgress(currentProgress, 0);
    }

    /**
     * `duration` is in milliseconds; 0 or less jumps straight to the new angle.
     */
    public void setProgress(int currentProgress, int duration) {
        // Keep the previous angle so the animation starts from the old progress
        float previousSweepAngle = this.mSweepAngle;
        this.currentProgress = currentProgress;
        this.mSweepAngle = calcSweepAngleFromProgress(currentProgress);
        this.invalidate();

        if (duration > 0) {
            // Animates from the angle shown before this call to the new one. Each frame writes
            // `mSweepAngle` and redraws, and the decelerate interpolator slows it near the end.
            ValueAnimator animator = ValueAnimator.ofFloat(previousSweepAngle, calcSweepAngleFromProgress(currentProgress));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mSweepAngle = (float) animation.getAnimatedValue();
                    CircularProgressBar.this.invalidate();
                }
            });
            animator.start();
        }
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setProgressWidth(int width) {
        mStrokeWidth = width;
        // The background paint takes the width now; the progress paint and the inset `pad` pick it
        // up at the next draw.
        mPaintBack.setStrokeWidth(width);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void showProgressText(boolean showText) {
        mDrawText = showText;
        invalidate();
    }

    /**
     * `mSweepAngle` is not recomputed here; the new maximum applies to the next `setProgress` and
     * to the centre text.
     */
    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void useRoundedCorners(boolean useRoundedCorners) {
        mRoundedCorners = useRoundedCorners;
        invalidate();
    }
}
