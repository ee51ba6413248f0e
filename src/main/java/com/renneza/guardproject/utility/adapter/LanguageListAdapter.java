/*
 * Fills a language picker list. Each row shows a locale's name, written in that same locale and
 * passed through `capitalize`, next to its flag image. Rows come from the `Item` array given at
 * construction. `getItem` returns the `Item` itself, so a click handler can read its `Locale` and
 * flag.
 */
package com.renneza.guardproject.utility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

import java.util.Locale;

public class LanguageListAdapter extends BaseAdapter implements ListAdapter {
    private Context context;
    private Item[] mLanguageItem;

    public LanguageListAdapter(Context context, Item[] mLanguageItem) {
        this.context = context;
        this.mLanguageItem = mLanguageItem;
    }

    @Override
    public int getCount() {
        return mLanguageItem.length;
    }

    @Override
    public Item getItem(int position) {
        return mLanguageItem[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; callers must use the position or
        // `getItem` instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled as it is; only a missing one is inflated. Inflating with a
        // null parent means the row root's layout params are not resolved against the list.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(
                    R.layout.adapter_settings_language, null);
        }

        TextView title = convertView.findViewById(R.id.mTitle);
        ImageView flag = convertView.findViewById(R.id.mFlag);

        // The locale is asked for its name in its own language, e.g. German gives "Deutsch" rather
        // than "German".
        title.setText(Utility.DeviceInfo.capitalize(mLanguageItem[position].getLocale().getDisplayName(mLanguageItem[position].getLocale())));
        flag.setImageResource(mLanguageItem[position].getFlag());

        return convertView;
    }

    /**
     * Pairs a `Locale` with a drawable resource id for its flag; both are fixed once built.
     */
    public static class Item {
        private Locale locale;
        private int flag;

        public Item(Locale locale, int flag) {
            this.locale = locale;
            this.flag = flag;
        }

        public Locale getLocale() {
            return locale;
        }

        public int getFlag() {
            return flag;
        }
    }
}
