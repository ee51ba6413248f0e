/*
 * Compound view showing protection status. An icon and label are tinted green for `Safe` or red
 * for `Threat`, and a number badge fades in and out. It starts dimmed to `disabledAlpha`, with the
 * badge invisible and its clickable area turned off. `setTint`, `showNumber` and `setClickable`
 * change these parts; nothing in this class raises the overall alpha again.
 */
package com.renneza.guardproject.utility.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.renneza.guardproject.R;

public class StatusImage extends RelativeLayout {
    /**
     * Public so other code can use the same dimmed level; `init` applies it to the whole view.
     */
    public static final float disabledAlpha = 0.2f;
    private View view;
    private RelativeLayout mNum;
    private TextView mNumText;
    private LinearLayout mClickable;

    public StatusImage(Context context) {
        super(context);
        init(context);
    }

    public StatusImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatusImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public StatusImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.fragment_status, this, true);
        mNum = view.findViewById(R.id.mNum);
        mNumText = view.findViewById(R.id.mNumText);
        mClickable = view.findViewById(R.id.mClickable);

        // `view` is this layout itself, since `inflate` attached to it, so the whole control is
        // dimmed.
        view.setAlpha(disabledAlpha);

        // The badge stays laid out but invisible until `showNumber(true, …)` fades it in.
        mNum.setAlpha(0);

        // Goes through the override below, so only the inner `mClickable` area is affected; this
        // must run after `mClickable` is found.
        setClickable(false);
    }

    public void setNumber(String number) {
        mNumText.setText(number);
    }

    public void showNumber(boolean show, String number) {
        // When showing, the text is set before the fade-in so the new number appears with the
        // badge. The end listener sets it again in both cases. When hiding, that listener is the
        // only place the number is updated, after the instant fade-out.
        if (number != null && show) setNumber(number);
        mNum.animate().alpha(show ? 1 : 0)
                .setDuration(show ? 500 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (number != null) setNumber(number);
                    }
                });
    }

    @Override
    public void setClickable(boolean isClickable) {
        // The outer layout's own clickable flag is not changed through this method.
        mClickable.setClickable(isClickable);
    }

    public void addOnClickListener(OnClickListener listener) {
        // Clicks land on the inner area, which responds only after `setClickable(true)`.
        mClickable.setOnClickListener(listener);
    }

    public void setTint(Status status) {
        // The starting values are the `Safe` look; any status other than `Threat`, including null,
        // gives green.
        int color = R.color.accentGreen;
        int backgroundShape = R.drawable.circle_safe;
        int vector = R.drawable.vector_safe;
        int text = R.string.main_status_safe;
        if (status == Status.Threat) {
            color = R.color.accentRed;
            backgroundShape = R.drawable.circle_threats;
            vector = R.drawable.vector_threats;
            text = R.string.main_status_threat;
        }

        // The badge background matches the status, so the number sits on a green or red circle.
        mNumText.setBackgroundResource(backgroundShape);

        ((AppCompatImageView) view.findViewById(R.id.mImage)).setImageResource(vector);
        ImageViewCompat.setImageTintList(view.findViewById(R.id.mImage),
                ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
        ((TextView) view.findViewById(R.id.mText)).setTextColor(ContextCompat.getColor(getContext(), color));
        ((TextView) view.findViewById(R.id.mText)).setText(text);
    }

    public enum Status {Safe, Threat}
}
