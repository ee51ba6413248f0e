/*
 * Shows one app's requested permissions as a scrolling list, each row with an optional description
 * and an icon for whether the permission is granted. The app name, package and permission names
 * arrive as intent extras. loadPermissions checks them, titles the toolbar and hands off to
 * initOnCreate, which builds one PermissionItem per name before the adapter exists and then passes
 * the finished list to PermissionAdapter. A missing extra, or any exception during this setup,
 * shows an error toast and closes the screen.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.BasicActivity;
import com.renneza.guardproject.utility.Utility;

import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ActivityPermissionAll extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        loadPermissions();
    }

    private void loadPermissions() {
        try {
            String name = getIntent().getStringExtra("app_name");
            String packageStr = getIntent().getStringExtra("package");
            ArrayList<String> permissions = getIntent().getStringArrayListExtra("permissions");

            // All three extras are required. Throwing here sends a missing extra to the same catch
            // block as any other setup failure, so the user always gets one toast-and-finish path.
            if (packageStr == null || permissions == null || name == null) {
                throw new NullPointerException("missing information");
            }

            Utility.ToolbarHelper.setup(this, name);
            initOnCreate(packageStr, permissions);
        } catch (Exception e) {
            Toast.makeText(ActivityPermissionAll.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void initOnCreate(String packageName, ArrayList<String> stringPermissions) {
        // One AppPermission is built for the package and reused for every name in the loop below.
        final Utility.AppPermission permission = new Utility.AppPermission(this, packageName);
        final ArrayList<PermissionItem> mPermissions = new ArrayList<>();
        for (String permName : stringPermissions) {
            // The grant state and description are looked up once per permission here, not on every
            // bind, so scrolling the list does no permission queries.
            boolean granted = permission.granted(stringPermissions, permName);
            String desc = Utility.AppPermission.loadDescription(this, permName);
            mPermissions.add(new PermissionItem(permName, desc, granted));
        }

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The item list is complete before the adapter is attached and is not changed afterwards,
        // which matches the fixed-size hint.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new PermissionAdapter(this, mPermissions));
        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    /**
     * This is a static nested class, so it holds only the Context it is given rather than an
     * implicit reference to the activity.
     */
    private static class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<PermissionItem> mItem;
        private Context context;

        private PermissionAdapter(Context context, ArrayList<PermissionItem> items) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.mItem = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.adapter_appdisplay_permission, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mTitle.setText(mItem.get(position).title);
            holder.mDesc.setText(mItem.get(position).desc);
            // An empty description hides its TextView, so the row does not keep a blank line under
            // the title.
            holder.mDesc.setVisibility(mItem.get(position).desc.isEmpty() ? View.GONE : View.VISIBLE);
            // The check icon marks a granted permission and the highlight-off icon marks one that
            // is not granted. Both get the same tint, so only the icon shape shows the state.
            holder.mIcon.setImageResource(mItem.get(position).granted ? R.drawable.ic_round_check_circle : R.drawable.ic_round_highlight_off);
            holder.mIcon.setColorFilter(ContextCompat.getColor(context, R.color.textColorSecondary));
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mTitle;
            private TextView mDesc;
            private ImageView mIcon;

            private ViewHolder(View itemView) {
                super(itemView);
                this.mIcon = itemView.findViewById(R.id.mIcon);
                this.mTitle = itemView.findViewById(R.id.activityTitle);
                this.mDesc = itemView.findViewById(R.id.mDesc);
            }
        }
    }

    /**
     * Holds the values for one row: the permission name shown as the title, its description, and
     * the grant state taken at load time.
     */
    private static class PermissionItem {
        private String title;
        private String desc;
        private boolean granted;

        private PermissionItem(String title, String desc, boolean granted) {
            this.title = title;
            this.desc = desc;
            this.granted = granted;
        }
    }
}
