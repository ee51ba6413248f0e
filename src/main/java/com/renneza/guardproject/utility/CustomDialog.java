/*
 * Builds alert dialogs from one inflated custom layout instead of the platform's own title,
 * message and button views. load inflates the layout, hides the title, message and button areas,
 * and installs it as the dialog's view. Each setter then reveals and fills its part and returns
 * this for chaining. The dialog made by create or show is kept in a field so that list-item and
 * button clicks can dismiss it. Those clicks leave the dialog open before create or show has run,
 * or after setDismissibleOnButtonClick(false).
 */
package com.renneza.guardproject.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renneza.guardproject.R;

public class CustomDialog extends AlertDialog.Builder {
    private View dialog_design;
    private ListView mListView;
    private LinearLayout mViews;
    /**
     * Stays null until create or show runs, and while null every dismissal here does nothing.
     */
    private AlertDialog dialog;
    /**
     * Both list-item clicks and dismiss() check this flag, so false keeps the dialog open after
     * either kind of click.
     */
    private boolean dismissible = true;

    public CustomDialog(Context context) {
        super(context);
        load(context);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        load(context);
    }

    private void load(Context context) {
        // Inflated with no parent because the builder attaches the view itself through setView at
        // the end of load.
        dialog_design = LayoutInflater.from(context).inflate(R.layout.dialog_design, null);
        mListView = dialog_design.findViewById(R.id.mListView);
        mViews = dialog_design.findViewById(R.id.mViews);
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.GONE);
        setView(dialog_design);
    }

    @Override
    public CustomDialog setTitle(int titleId) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(titleId);
        return this;
    }

    @Override
    public CustomDialog setTitle(CharSequence title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    /**
     * The caller's listener runs before the dismissal check, so it sees the dialog still showing;
     * a null listener only triggers the dismissal.
     */
    public CustomDialog addAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onItemClick(parent, view, position, id);
                if (dialog != null && dismissible)
                    dialog.dismiss();
            }
        });
        return this;
    }

    public CustomDialog removeDivider() {
        // A null divider removes the line drawn between list rows.
        mListView.setDivider(null);
        return this;
    }

    public CustomDialog addView(View view) {
        // Views are appended to the container in call order.
        mViews.addView(view);
        return this;
    }

    public CustomDialog setDismissibleOnButtonClick(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    @Override
    public CustomDialog setMessage(int messageId) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(messageId);
        return this;
    }

    @Override
    public CustomDialog setMessage(CharSequence message) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    @Override
    public CustomDialog setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonPos)).setText(textId);
        dialog_design.findViewById(R.id.mButtonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(dialog, 0);
                // Calls this class's dismiss, so the dismissible flag applies to button clicks as
                // well.
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonPos)).setText(text);
        dialog_design.findViewById(R.id.mButtonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(dialog, 0);
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeg)).setText(textId);
        dialog_design.findViewById(R.id.mButtonNeg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(dialog, 0);
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeg)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(dialog, 0);
                dismiss();
            }
        });
        return this;
    }

    public void dismiss() {
        // Does nothing before create or show has stored the dialog, or when dismissible is false.
        if (dialog != null && dismissible) dialog.dismiss();
    }

    @Override
    public AlertDialog create() {
        // The built dialog is kept so the click handlers can dismiss it.
        dialog = super.create();
        return dialog;
    }

    @Override
    public AlertDialog show() {
        try {
            dialog = super.show();
            ((InsetDrawable) dialog.getWindow().getDecorView().getBackground()).setAlpha(0);
        } catch (NullPointerException ignored) {
        }
        return dialog;
    }
}
