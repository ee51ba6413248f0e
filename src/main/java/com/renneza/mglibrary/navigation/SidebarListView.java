/*
 * List adapter that turns the shared section list into drawer rows, each showing the section's
 * title and icon plus, depending on purchases, a beta label and a purchase badge.
 */
package com.renneza.mglibrary.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renneza.mglibrary.MyApplication;
import com.renneza.mglibrary.R;
import com.renneza.mglibrary.Settings.Section;
import com.renneza.mglibrary.Settings.Type;

import java.util.ArrayList;

public class SidebarListView extends BaseAdapter implements ListAdapter {

    private ArrayList<Section> sections;
    private Context context;

    public SidebarListView(Context context, ArrayList<Section> sections) {
        // Keeps the caller's list reference, so getCount and getView read whatever that list holds
        // at the time they are called.
        this.sections = sections;
        this.context = context;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Section getItem(int pos) {
        return sections.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0, so ids cannot tell rows apart and callers use the position
        // instead.
        return 0;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, which is why every branch below sets both text and
        // visibility so nothing from a previous row remains.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_listview, null);
        }

        TextView titel = convertView.findViewById(R.id.tf_titel);
        ImageView symbol = convertView.findViewById(R.id.symbol);
        TextView tf_beta = convertView.findViewById(R.id.beta);
        TextView get_pro = convertView.findViewById(R.id.get_pro);

        titel.setText(context.getResources().getString(sections.get(position).getTitle()));
        symbol.setImageResource(sections.get(position).getIcon());

        // The beta label appears only on the DeepDetective row, and only while the user is neither
        // pro nor owner of the first packet.
        if (sections.get(position).getType() == Type.DeepDetective)
            tf_beta.setVisibility(MyApplication.isPro(context) || MyApplication.boughtPacket1(context) ? View.GONE : View.VISIBLE);
        else
            tf_beta.setVisibility(View.GONE);

        get_pro.setVisibility(MyApplication.isPro(context) || MyApplication.boughtUpgrade(context) ? View.GONE : View.VISIBLE);
        // Console, notification and whitelist rows show Get Pro until the second packet is bought,
        // DeepDetective shows Limited until the first packet is bought, and every other row hides
        // the badge.
        if (sections.get(position).getType() == Type.ProtectionConsole || sections.get(position).getType() == Type.NotificationCenter || sections.get(position).getType() == Type.Whitelist) {
            get_pro.setText("Get Pro");
            get_pro.setVisibility(MyApplication.boughtPacket2(context) ? View.GONE : View.VISIBLE);
        } else if (sections.get(position).getType() == Type.DeepDetective) {
            get_pro.setText("Limited");
            get_pro.setVisibility(MyApplication.boughtPacket1(context) ? View.GONE : View.VISIBLE);
        } else
            get_pro.setVisibility(View.GONE);

        return convertView;
    }
}
