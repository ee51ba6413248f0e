/*
 * Shows details for one installed package, named by the EXTRA_PACKAGE intent extra: its identity
 * and version, the scan verdict, granted and requested permissions, stored counts of blocked and
 * allowed accesses, and an uninstall button. onCreate loads PackageInfo and ApplicationInfo into
 * fields once, and every other method reads those fields. If loading fails the activity logs,
 * toasts and finishes. onResume recomputes the access counts and the uninstall state, so both
 * reflect changes made while the user was away. The access lists are read from tinyDB and shown
 * through ContentAdapter inside a CustomDialog.
 */
package com.renneza.guardproject.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renneza.deepdetective.scan.Scan;
import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.BasicActivity;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Logfile;
import com.renneza.guardproject.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ActivityAppDisplay extends BasicActivity {
    public static final String EXTRA_PACKAGE = "package";
    private PackageManager mPackageManager;
    public static final String EXTRA_APP_NAME = "app_name";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Loaded with GET_PERMISSIONS so that requestedPermissions is filled for setPermission.
     */
    private PackageInfo packageInfo;
    private ApplicationInfo applicationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appdisplay);

        // If loading fails, finish() is called from within onCreate, so Android goes to onDestroy
        // and the onResume code that reads applicationInfo does not run.
        loadApplicationInfo(getIntent().getStringExtra(EXTRA_PACKAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both steps run on every resume rather than once, so returning from the system uninstall
        // screen turns the button into the removed state.
        setBlockedCount();
        enableUninstall();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishing here does not consume the event; super still receives it.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadApplicationInfo(String packageName) {
        try {
            mPackageManager = getPackageManager();
            packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            // A null result is turned into an exception so that it takes the same log, toast and
            // finish path as a missing package.
            if (packageInfo == null || applicationInfo == null)
                throw new NullPointerException("package " + packageName + " not found.");
            setInformation();
        } catch (Exception e) {
            String error_message = String.format(getString(R.string.appDisplay_error), packageName);
            Logfile.write(this, error_message);
            Toast.makeText(this, error_message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setInformation() {
        // The toolbar title is the app label, not the package name.
        Utility.ToolbarHelper.setup(this, applicationInfo.loadLabel(mPackageManager).toString());
        Utility.ScrollHelper.setup(this, false);
        setGeneralInfo();
        setMalwareInfo();
        setPermission();
    }

    private void setGeneralInfo() {
        ImageView icon = findViewById(R.id.appIcon);
        TextView name = findViewById(R.id.appName);
        TextView namePackage = findViewById(R.id.appPackage);
        TextView version = findViewById(R.id.appVersion);
        TextView installer = findViewById(R.id.appInstaller);
        TextView appInstalledDate = findViewById(R.id.appInstallDate);
        TextView appLastUpdated = findViewById(R.id.appLastUpdate);

        icon.setImageDrawable(mPackageManager.getApplicationIcon(applicationInfo));
        name.setText(applicationInfo.loadLabel(mPackageManager));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the long version code is shown, which also holds the major part; older
            // devices use the int field. For example, versionName 1.2 with code 45 shows as "1.2
            // (45)".
            version.setText(packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")");
        } else {
            version.setText(packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        }
        namePackage.setText(applicationInfo.packageName);
        installer.setText(getInstallerPackage());
        appInstalledDate.setText(Utility.dateToString(this, packageInfo.firstInstallTime));
        appLastUpdated.setText(Utility.dateToString(this, packageInfo.lastUpdateTime));
    }

    private void setMalwareInfo() {
        TextView malwareText = findViewById(R.id.malwareText);

        Spyware app = Scan.app(this, applicationInfo.packageName, true);
        // Green "not malware" is the default and is only replaced below, so a null scan result, or
        // a warning for a system app, stays green.
        malwareText.setText(getString(R.string.appDisplay_non_malware));
        malwareText.setBackgroundColor(ContextCompat.getColor(this, R.color.green24));
        if (app != null) {
            // A threat takes precedence over a warning and shows the malware name on red.
            if (app.isThreat()) {
                malwareText.setText(getMalwareName(app));
                malwareText.setBackgroundColor(ContextCompat.getColor(this, R.color.red24));
            } else if (app.isWarning()) {
                // Warnings are shown in orange for non-system apps only.
                if (!Utility.isSystemApp(applicationInfo)) {
                    malwareText.setText(getString(R.string.appDisplay_untrusted_installer));
                    malwareText.setBackgroundColor(ContextCompat.getColor(this, R.color.orange24));
                }
            }
        }
    }

    private void setPermission() {
        AppCompatImageView camera = findViewById(R.id.cam);
        AppCompatImageView microphone = findViewById(R.id.mic);
        AppCompatImageView internet = findViewById(R.id.internet);
        RelativeLayout allPermission = findViewById(R.id.all_permission);
        RelativeLayout changePermission = findViewById(R.id.change_permission);

        Utility.AppPermission appPermission = new Utility.AppPermission(this, applicationInfo.packageName);
        // Each icon shows only whether the permission is currently granted, not whether it is
        // requested.
        camera.setImageResource(appPermission.granted(Manifest.permission.CAMERA) ? R.drawable.vector_camera_active : R.drawable.vector_camera_inactive);
        microphone.setImageResource(appPermission.granted(Manifest.permission.RECORD_AUDIO) ? R.drawable.vector_mic_active : R.drawable.vector_mic_inactive);
        internet.setImageResource(appPermission.granted(Manifest.permission.INTERNET) ? R.drawable.vector_internet_active : R.drawable.vector_internet_inactive);

        final String[] requestedPermissions = packageInfo.requestedPermissions;
        // A null or empty requestedPermissions array hides both permission rows, so their click
        // listeners can only fire when the array has entries.
        boolean hasPermissions = requestedPermissions != null && requestedPermissions.length > 0;
        allPermission.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);
        changePermission.setVisibility(!hasPermissions ? View.GONE : View.VISIBLE);
        allPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityAppDisplay.this, ActivityPermissionAll.class);
                intent.putExtra(EXTRA_APP_NAME, applicationInfo.loadLabel(mPackageManager));
                intent.putExtra(EXTRA_PACKAGE, applicationInfo.packageName);
                // The array is copied into an ArrayList because the intent extra needs that type.
                intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(requestedPermissions)));
                startActivity(intent);
            }
        });
        changePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Starting the settings screen can fail on devices without a handler for it,
                    // which the catch turns into a toast.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", applicationInfo.packageName, null));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_permission_screen), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setBlockedCount() {
        TextView countDay = findViewById(R.id.accessToday);
        TextView countTotal = findViewById(R.id.accessTotal);
        TextView countAccesed = findViewById(R.id.accessAllowed);
        LinearLayout today = findViewById(R.id.accessTodayArea);
        LinearLayout total = findViewById(R.id.accessTotalArea);
        LinearLayout accessed = findViewById(R.id.accessAllowedArea);

        // tinyDB comes from BasicActivity; blocked entries are stored under the bare package name
        // and allowed ones under the package name plus "_canAccess", each entry being a
        // yyyyMMddHHmmss timestamp string.
        final ArrayList<String> entry_accessBlocked = tinyDB.getListString(applicationInfo.packageName);
        final ArrayList<String> entry_accessAllowed = tinyDB.getListString(applicationInfo.packageName + "_canAccess");
        // The today list is derived from the blocked list, so the today count can never exceed the
        // total.
        final ArrayList<String> entry_blockedToday = new ArrayList<>(getOnlyToday(entry_accessBlocked));
        countDay.setText(String.valueOf(entry_blockedToday.size()));
        countTotal.setText(String.valueOf(entry_accessBlocked.size()));
        countAccesed.setText(String.valueOf(entry_accessAllowed.size()));

        // The flags are computed once per resume and captured by the listeners below; an area with
        // no entries gets no ripple and its click does nothing.
        boolean hasBlockedToday = !entry_blockedToday.isEmpty(),
                hasBlockedTotal = !entry_accessBlocked.isEmpty(),
                hasAccessedTotal = !entry_accessAllowed.isEmpty();

        today.setBackgroundResource(getBackground(hasBlockedToday));
        total.setBackgroundResource(getBackground(hasBlockedTotal));
        accessed.setBackgroundResource(getBackground(hasAccessedTotal));

        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasBlockedToday)
                    new CustomDialog(getContext()).setTitle(R.string.sidebar_graph_text_blocked_today)
                            .addAdapter(new ContentAdapter(getContext(), entry_blockedToday), null).removeDivider()
                            .setPositiveButton(R.string.close, null).show();
            }
        });

        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasBlockedTotal) {
                    new CustomDialog(getContext()).setTitle(R.string.sidebar_graph_text_blocked_total)
                            .addAdapter(new ContentAdapter(getContext(), entry_accessBlocked), null).removeDivider()
                            .setPositiveButton(R.string.close, null).show();
                }
            }
        });

        accessed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAccessedTotal) {
                    new CustomDialog(getContext()).setTitle(R.string.appDisplay_accessedTotally_dialog_title)
                            .addAdapter(new ContentAdapter(getContext(), entry_accessAllowed), null).removeDivider()
                            .setPositiveButton(R.string.close, null).show();
                }
            }
        });
    }

    private void enableUninstall() {
        TextView uninstall = findViewById(R.id.uninstall);
        // System apps can never be uninstalled from here, so the button is disabled and gets no
        // listener.
        if (Utility.isSystemApp(applicationInfo)) {
            uninstall.setClickable(false);
            uninstall.setText(getString(R.string.appDisplay_cantUninstall));
            uninstall.setBackgroundResource(R.drawable.button_uninstall_disabled);
        } else {
            // installed is fixed at resume time; the listener still checks it because
            // setClickable(false) alone does not stop a later listener from firing.
            final boolean installed = Utility.isPackageInstalled(applicationInfo.packageName, getPackageManager());
            uninstall.setClickable(installed);
            uninstall.setText(installed ? R.string.uninstall : R.string.appDisplay_appRemoved);
            uninstall.setBackgroundResource(installed ? R.drawable.button_uninstall : R.drawable.button_uninstall_disabled);
            uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (installed) {
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:" + applicationInfo.packageName));
                        // Asks the uninstaller to report a result back.
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private String getInstallerPackage() {
        try {
            // Resolves the installer's package name to its label. If that package is not found,
            // "unknown" is shown instead.
            return mPackageManager.getApplicationInfo(mPackageManager.getInstallerPackageName(applicationInfo.packageName), 0).loadLabel(mPackageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return getString(R.string.unknown);
        }
    }

    private String getMalwareName(Spyware app) {
        try {
            String name = app.getMalwareName();
            // An empty name, or any exception while reading it such as a null name, falls back to
            // "Malware".
            return !name.isEmpty() ? name : "Malware";
        } catch (Exception ignored) {
        }
        return "Malware";
    }

    private int getBackground(boolean valid) {
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background to get the touch ripple resource.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // Returning 0 makes setBackgroundResource remove the background, so areas with no data
        // show no press feedback.
        return valid ? outValue.resourceId : 0;
    }

    // Collects leading entries from today; stops at the first parsable entry from another day
    private ArrayList<String> getOnlyToday(ArrayList<String> entry_accessBlocked) {
        // The early break only gives a correct count if entries are stored newest first. For
        // example, a list of today 10:00, today 09:00, yesterday, today 08:00 yields only the
        // first two.
        ArrayList<String> entry_accessBlockedToday = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Entries that fail to parse are skipped without ending the scan.
        for (String log : entry_accessBlocked) {
            try {
                Date date = format.parse(log);
                if (DateUtils.isToday(date.getTime()))
                    entry_accessBlockedToday.add(log);
                else
                    break;
            } catch (ParseException ignored) {
            }
        }
        return entry_accessBlockedToday;
    }

    /**
     * Backs the dialogs that list access timestamps. Each row shows one stored entry, reformatted
     * as a readable date when it parses.
     */
    private class ContentAdapter extends BaseAdapter implements ListAdapter {
        private Context context;
        private ArrayList<String> values;

        ContentAdapter(Context context, ArrayList<String> values) {
            super();
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // At most 200 rows are shown. For example, 350 stored entries show the first 200,
            // while the title count set elsewhere still reads 350.
            return values.size() <= 200 ? values.size() : 200;
        }

        @Override
        public String getItem(int pos) {
            return values.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // Recycled rows are reused and only inflated when no view is given.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.adapter_console_events, null);
            }

            TextView item_time = view.findViewById(R.id.mTime);
            TextView item_event = view.findViewById(R.id.mEvent);
            // The time column of the shared row layout is hidden because the event text already
            // holds the formatted time.
            item_time.setVisibility(View.GONE);
            item_event.setText(transformDate(getItem(pos)));
            return view;
        }

        private String transformDate(String s) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                Date date = format.parse(s);
                // Converts the 14-digit yyyyMMddHHmmss string to the app's display format. If
                // parsing fails, the raw string is returned as it was.
                s = Utility.dateToString(getContext(), date.getTime());
            } catch (ParseException ignored) {
            }
            return s;
        }
    }

    /**
     * Gives the anonymous listeners and the inner adapter a short way to reach the activity as a
     * Context, since inside them this refers to the listener.
     */
    private Context getContext() {
        return this;
    }
}
