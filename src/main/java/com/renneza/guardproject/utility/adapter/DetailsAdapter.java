package com.renneza.guardproject.utility.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The threat list of the main screen. It shows the caller's list itself, so removals here change
 * that list. deleteAll removes the listed threats one after another through the listener.
 */
public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.ViewHolder> {
    private final Context context;
    private final LayoutInflater mInflater;
    private final List<Items> mItems;
    private final DetailsListener mListener;

    /**
     * Threats of the current delete-all run that are not yet handed to the listener.
     */
    private final List<Items> pendingUninstall = new ArrayList<>();

    public interface DetailsListener {
        /**
         * Asks to remove the app of the row at position; last is false while more apps of a
         * delete-all run follow.
         */
        void onDeleteApp(String pkg, int position, boolean last);
    }

    public DetailsAdapter(Context context, List<Items> items, DetailsListener listener) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mItems = items;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.adapter_details, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Spyware spyware = mItems.get(position).getSpyware();
        try {
            holder.mIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(spyware.getPkgName()));
        } catch (PackageManager.NameNotFoundException e) {
            holder.mIcon.setImageResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.mipmap.ic_launcher_none : R.mipmap.ic_launcher_default);
        }
        holder.mTitle.setText(Utility.getAppName(context, spyware.getPkgName()));
        holder.mDesc.setText(spyware.getMalwareName().isEmpty() ? spyware.getPkgName() : spyware.getMalwareName());
        holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Hands the next threat of the run to the listener; a new run takes all listed threats. An app
     * the listener removes at once (already uninstalled) is followed by the next one straight
     * away; otherwise the run waits for the next call.
     */
    public void deleteAll() {
        if (pendingUninstall.isEmpty())
            pendingUninstall.addAll(mItems);

        while (!pendingUninstall.isEmpty()) {
            Items item = pendingUninstall.remove(0);
            int position = mItems.indexOf(item);
            if (position == -1)
                continue;

            mListener.onDeleteApp(item.getSpyware().getPkgName(), position, pendingUninstall.isEmpty());
            if (mItems.contains(item))
                return;
        }
    }

    /**
     * Drops the rest of a delete-all run.
     */
    public void resetUninstall() {
        pendingUninstall.clear();
    }

    public static class Items {
        private final Spyware spyware;

        private Items(Spyware spyware) {
            this.spyware = spyware;
        }

        public static Items createThreat(Spyware spyware) {
            return new Items(spyware);
        }

        public Spyware getSpyware() {
            return spyware;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mIcon;
        private final TextView mTitle, mDesc;
        private final View divider;

        private ViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.mIcon);
            mTitle = itemView.findViewById(R.id.mTitle);
            mDesc = itemView.findViewById(R.id.mDesc);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
