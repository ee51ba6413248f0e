/*
 * Compound button for the main scan action. It inflates its layout into itself, and `setMode`
 * picks the label, text colour and background for a mode. The colour and background changes are
 * handed to `Utility.Anim`, which receives the new colour and drawable for the text and background
 * views. Click listeners go on the inflated root.
 */
package com.renneza.guardproject.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

public class MainButton extends LinearLayout {
    private View view;

    public MainButton(Context context) {
        super(context);
        init(context);
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // `attachToRoot` is true, so the returned view is this layout itself, and lookups on
        // `view` search its inflated children.
        view = LayoutInflater.from(context).inflate(R.layout.fragment_button, this, true);
    }

    public void setText(String text) {
        ((TextView) view.findViewById(R.id.mText)).setText(text);
    }

    public void setMode(ButtonMode mode) {
        // The starting values are the `Green` mode. `Red` changes only the colours and keeps the
        // scan text. `Disabled` keeps the scan text with disabled colours. `Fix` shows the fix
        // text with green colours. `Green` or null keeps the starting values.
        String text = getContext().getString(R.string.main_button_scan);
        int textColor = R.color.buttonScanGreenText;
        int backgroundColor = R.drawable.button_scan_green;
        if (mode == ButtonMode.Red) {
            textColor = R.color.buttonScanRedText;
            backgroundColor = R.drawable.button_scan_red;
        } else if (mode == ButtonMode.Disabled) {
            text = getContext().getString(R.string.main_button_scan);
            textColor = R.color.buttonScanDisabledText;
            backgroundColor = R.drawable.button_scan_disabled;
        } else if (mode == ButtonMode.Fix) {
            text = getContext().getString(R.string.main_details_adapter_fix);
            textColor = R.color.buttonScanGreenText;
            backgroundColor = R.drawable.button_scan_green;
        }

        ((TextView) view.findViewById(R.id.mText)).setText(text);
        // The colour resource is resolved to a colour value, and the background is passed as a
        // drawable.
        Utility.Anim.textColor(view.findViewById(R.id.mText), ContextCompat.getColor(getContext(), textColor));
        Utility.Anim.transitionDrawable(view.findViewById(R.id.mMain), ContextCompat.getDrawable(getContext(), backgroundColor));
    }

    public void addOnClickListener(OnClickListener listener) {
        // Because `view` is this layout, this is the same as setting the click listener on the
        // button itself.
        view.setOnClickListener(listener);
    }

    public enum ButtonMode {Green, Red, Disabled, Fix}
}
