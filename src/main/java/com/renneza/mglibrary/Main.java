/*
 * Main screen built on BottomPanel: a switch turns device protection on or off, a status area
 * shows the state, and a dialog guides the user to grant accessibility and usage-access
 * permissions for Deep Detective. A tap goes through askMicroPermission, then a RECORD_AUDIO
 * request on Android M and later, then protectDevice. protectDevice calls Protection.protect and
 * checks Protection.isRunning 200 ms later before redrawing through update. onStart registers a
 * local receiver for "com.renneza.mglibrary.update.gui" and reconciles the stored enabled flag
 * with the running state, and onStop unregisters the receiver. requestCode and oldLang let
 * onResume refresh the permission dialog after a trip to system settings, or restart after a
 * language change.
 */
package com.renneza.mglibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renneza.mglibrary.intelligence.DeepDetective;
import com.renneza.mglibrary.intelligence.DeepDetectiveService;
import com.renneza.mglibrary.intelligence.Utils;
import com.renneza.mglibrary.navigation.BottomPanel;

public class Main extends BottomPanel {

    private TextView status;
    private ImageView b_protect;
    private LinearLayout hover;

    /**
     * Carries the requested state from the tap to onRequestPermissionsResult, which applies it
     * once audio permission is granted.
     */
    private boolean will_protect = false;

    private BroadcastReceiver update;
    /**
     * The permission dialog and its content. They are non-null only while that dialog is showing,
     * and onResume relies on this before touching them.
     */
    View view;
    AlertDialog dialog;

    /**
     * Only compared with requestCode; -1 means no settings visit is pending.
     */
    private static final int REQUEST_ACCESSIBILITYSERVICE = 7808;
    private int requestCode = -1;
    /**
     * Language code captured at creation and at each stop, compared in onResume.
     */
    private String oldLang = "";
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOnCreate();
        askForPassword();

        // Runs only while "has_update" is absent or false. It sets the flag, turns Deep Detective
        // off, and opens the permission dialog if either permission is missing.
        if (!tinyDB.getBoolean("has_update", false)) {
            tinyDB.putBoolean("has_update", true);
            tinyDB.putBoolean("enable_deepdetective", false);

            if (!Utils.hasUsageStatsPermission(this) || !DeepDetectiveService.isAccessibilitySettingsOn(this)) {
                askPermission();
            }
        }
    }

    protected void initOnCreate() {
        status = findViewById(R.id.status);
        b_protect = findViewById(R.id.b_protect);
        hover = findViewById(R.id.hover);

        Statistics.update(this);
        setVersionSpecificStuff();

        oldLang = tinyDB.getString("language", "en");

        b_protect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When "micDisabled" is stored true the tap asks to turn protection off. Otherwise
                // it asks to turn it on.
                if (tinyDB.getBoolean("micDisabled", false)) {
                    will_protect = false;
                    askMicroPermission(false);
                } else {
                    will_protect = true;
                    askMicroPermission(true);
                }
            }
        });

        update = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws from the stored Protection.enabled state; the intent's contents are not
                // read.
                update(Protection.enabled(Main.this));
            }
        };

        findViewById(R.id.b_close_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
            }
        });
    }

    private void askForPassword() {
        // A non-empty "Build" string puts the Authentication screen on top of this one.
        if (!tinyDB.getString("Build", "").equals("")) {
            startActivity(new Intent(this, Authentication.class));
        }
    }

    private void setVersionSpecificStuff() {
        MyApplication.updateEdition(this);

        // get_pro shows unless the user is pro or has packet 2. get_pro2 is also hidden once
        // packet 1 is bought.
        findViewById(R.id.get_pro).setVisibility(!isPro(this) && !boughtPacket2(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.get_pro2).setVisibility(!isPro(this) && !boughtPacket1(this) && !boughtPacket2(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.get_pro2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, InApp.class));
            }
        });

        ImageView current_badge = findViewById(R.id.current_badge);
        current_badge.setImageResource(tinyDB.getInt("current_badge", isPro(this) ? R.mipmap.badge_pro : R.mipmap.badge_free));

        if (!isPro(this))
            InApp.check(this);
    }

    public void askMicroPermission(boolean protect) {
        // Only turning protection on needs RECORD_AUDIO. Turning it off, or running below Android
        // M, goes straight to protectDevice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (protect && !Permissions.contain(this, Manifest.permission.RECORD_AUDIO)) {
                Permissions.openPermissionDialog(this);
            } else protectDevice(protect);
        } else protectDevice(protect);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Permissions.MY_PERMISSIONS_REQUEST) {
            // Only the first result is checked. A denial just shows a toast and leaves protection
            // unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                protectDevice(will_protect);

                // The first granted request ever also opens the permission dialog one second later
                // if either Deep Detective permission is missing.
                if (tinyDB.getBoolean("firstAsk", true)) {
                    tinyDB.putBoolean("firstAsk", false);

                    if (!Utils.hasUsageStatsPermission(this) || !DeepDetectiveService.isAccessibilitySettingsOn(this)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                askPermission();
                            }
                        }, 1000);
                    }
                }
            } else Toast.makeText(this, getResources().getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
        }
    }

    private void protectDevice(final Boolean protect) {
        // Disabled until the delayed check re-enables it, so repeated taps cannot start
        // overlapping toggles.
        b_protect.setEnabled(false);

        Protection.protect(this, protect, false);
        tinyDB.putBoolean("currently_widget_running", false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The display changes only if the running state matches the request after 200 ms.
                // Otherwise the switch keeps its old look, though the button is still re-enabled.
                if (protect) {
                    if (Protection.isRunning(Main.this))
                        update(protect);
                } else {
                    if (!Protection.isRunning(Main.this))
                        update(protect);
                }

                b_protect.setEnabled(true);
            }
        }, 200);
    }

    private void update(boolean enabled) {
        b_protect.setImageResource(enabled ? R.mipmap.ic_switch_on_new : R.mipmap.ic_switch_off_new);
        hover.setBackgroundResource(enabled ? R.drawable.view_hover_green : R.drawable.view_hover_red);
        status.setText(getString(enabled ? R.string.device_protected : R.string.device_unprotected));
        status.setTextColor(ContextCompat.getColor(this, enabled ? R.color.green : R.color.red));
    }

    public void askPermission() {
        view = LayoutInflater.from(this).inflate(R.layout.layout_permissions, null);

        ((ImageView) view.findViewById(R.id.as_image)).setColorFilter(ContextCompat.getColor(this, DeepDetectiveService.isAccessibilitySettingsOn(this) ? R.color.green : R.color.red));
        ((ImageView) view.findViewById(R.id.as_image)).setImageResource(DeepDetectiveService.isAccessibilitySettingsOn(this) ? R.mipmap.tick : R.mipmap.cross);
        view.findViewById(R.id.as).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeepDetectiveService.isAccessibilitySettingsOn(Main.this)) {
                    // Both rows set the same code, so onResume refreshes the dialog after either
                    // settings screen.
                    requestCode = REQUEST_ACCESSIBILITYSERVICE;
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } else {
                    Toast.makeText(Main.this, getResources().getString(R.string.deep_detective_permission_set), Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (Utils.postLollipop()) {
            ((ImageView) view.findViewById(R.id.pstats_image)).setColorFilter(ContextCompat.getColor(this, Utils.hasUsageStatsPermission(this) ? R.color.green : R.color.red));
            ((ImageView) view.findViewById(R.id.pstats_image)).setImageResource(Utils.hasUsageStatsPermission(this) ? R.mipmap.tick : R.mipmap.cross);
            view.findViewById(R.id.pstats).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.hasUsageStatsPermission(Main.this)) {
                        requestCode = REQUEST_ACCESSIBILITYSERVICE;
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivityForResult(intent, 1234);
                    } else {
                        Toast.makeText(Main.this, getResources().getString(R.string.deep_detective_permission_set), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Below the version checked by Utils.postLollipop, the usage-access row and its
            // divider are hidden.
            view.findViewById(R.id.pstats).setVisibility(View.GONE);
            view.findViewById(R.id.line).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton(android.R.string.no, null);
        builder.setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "More" turns Deep Detective off and opens its screen.
                tinyDB.putBoolean("enable_deepdetective", false);
                startActivity(new Intent(Main.this, DeepDetective.class));
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Clearing the fields on dismiss makes onResume skip the refresh. This listener is
            // only set on API 17 and later.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Main.this.dialog = null;
                    Main.this.view = null;
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(update, new IntentFilter("com.renneza.mglibrary.update.gui"));

        // If protection is enabled but not running, it is started again with true as the last
        // argument, and the display follows the state seen 200 ms later.
        if (Protection.enabled(Main.this)) {
            if (Protection.isRunning(Main.this)) update(true);
            else {
                Protection.protect(Main.this, true, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update(Protection.isRunning(Main.this));
                    }
                }, 200);
            }
        } else {
            // When disabled, protection is stopped and the display is set to off without waiting.
            Protection.protect(Main.this, false, true);
            update(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Snapshot taken when leaving, so a change made on another screen is noticed when this one
        // resumes.
        oldLang = tinyDB.getString("language", "en");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(update);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, stopping with "en", choosing "de" elsewhere and returning loads "de" and
        // restarts this activity.
        if (!oldLang.equals(tinyDB.getString("language", "en"))) {
            oldLang = tinyDB.getString("language", "en");
            Language.load(this, tinyDB.getString("language", "en"));
            MyApplication.restartActivity(Main.this);
        }

        if (REQUEST_ACCESSIBILITYSERVICE == requestCode) {
            // Cleared first so the refresh runs once per settings visit.
            requestCode = -1;

            if (dialog != null && view != null) {
                if (DeepDetectiveService.isAccessibilitySettingsOn(this)) {
                    ((ImageView) view.findViewById(R.id.as_image)).setColorFilter(ContextCompat.getColor(this, R.color.green));
                    ((ImageView) view.findViewById(R.id.as_image)).setImageResource(R.mipmap.tick);
                }
                if (Utils.hasUsageStatsPermission(this)) {
                    ((ImageView) view.findViewById(R.id.pstats_image)).setColorFilter(ContextCompat.getColor(this, R.color.green));
                    ((ImageView) view.findViewById(R.id.pstats_image)).setImageResource(R.mipmap.tick);
                }

                // Once both permissions are held, Deep Detective is enabled, the dialog is closed
                // and cleared, and the event is toasted and logged.
                if (DeepDetectiveService.isAccessibilitySettingsOn(this) && Utils.hasUsageStatsPermission(this)) {
                    tinyDB.putBoolean("enable_deepdetective", true);
                    dialog.dismiss();
                    dialog = null;
                    view = null;
                    Toast.makeText(this, getResources().getString(R.string.deep_detective_permission_set_all), Toast.LENGTH_LONG).show();
                    // The logged name is the full feature for pro or packet 1 users and the lite
                    // one otherwise.
                    Logfile.write(this, getResources().getString(MyApplication.isPro(this) || MyApplication.boughtPacket1(this) ? R.string.deep_detective : R.string.deep_detective_lite) + " " + getResources().getString(R.string.enabled));
                }
            }
        }

        // If either permission is missing or Deep Detective is off, Protection.onlyUpdate is
        // called.
        if (!Utils.hasUsageStatsPermission(this) || !DeepDetectiveService.isAccessibilitySettingsOn(this) || !tinyDB.getBoolean("enable_deepdetective", false))
            Protection.onlyUpdate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog left showing when the activity is destroyed would leak its window. A failure
        // while dismissing is printed and ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the bottom panel, and only otherwise counts toward
        // exiting.
        if (isDrawerOpen()) {
            closeDrawer();
        } else if (isBottomPanelOpen()) {
            closeBottomPanel();
        } else {
            // A second press within two seconds of the first exits. The first press only shows a
            // hint.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.back_again), Toast.LENGTH_SHORT).show();
            // Resets the flag after 2000 ms, so a late second press starts the count again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

}
