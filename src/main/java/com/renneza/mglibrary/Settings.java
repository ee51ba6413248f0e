/*
 * Runs the settings screen. It loads saved preferences from the inherited tinyDB store and shows
 * them as on/off switch images. Each switch's click listener writes the flipped value back and
 * then redraws everything through getSettings. Startup, auto-protection, sound and device-admin
 * are gated by isPro or boughtPacket2, and open a pro dialog otherwise. onResume re-reads every
 * value, so changes made in other screens (passcode, device admin, language) appear on return. The
 * class also holds storage keys and limits shared with Statistics, plus static helpers that launch
 * mail, share, store and uninstall intents.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renneza.mglibrary.whitelist.Whitelist;

import java.util.concurrent.TimeUnit;

public class Settings extends MyApplication {
    /**
     * Keys into the persistent key-value store. Statistics reads several of them too, so changing
     * a string value leaves data already saved under the old key unreachable.
     */
    public static final String SAVEKEY_FIRSTLAUNCH = "firstLaunch";
    public static final String SAVEKEY_PASSCODE = "Build";
    public static final String SAVEKEY_PROTECTION = "micDisabled";
    public static final String SAVEKEY_WHITELISTEDAPPS = "whitelisted_apps";
    public static final String SAVEKEY_LASTBLOCKEDAPPS = "last_blocked_apps";
    /**
     * Statistics.addLastBlocked writes this same map using the literal string rather than the
     * constant, while canNotify reads it through the constant, so both must keep the same value.
     */
    public static final String SAVEKEY_LASTBLOCKEDAPPS2 = "last_blocked_apps2";
    public static final String SAVEKEY_ALLNOTIFICATIONS = "Notifications";
    public static final String SAVEKEY_LANGUAGE = "language";
    public static final String SAVEKEY_CURRENTEDITION = "current_edition";
    public static final String SAVEKEY_DDENABLED = "enable_deepdetective";
    public static final String SAVEKEY_DDDELAY = "delay";
    public static final String SAVEKEY_STARTUP = "autorun_boot";
    public static final String SAVEKEY_NOTIFICATIONS = "enable_notification";
    public static final String SAVEKEY_SOUND = "enable_sound";
    public static final String SAVEKEY_SYSTEMAPPS = "system_apps";
    public static final String SAVEKEY_CURRENTLYWIDGETRUNNING = "currently_widget_running";
    public static final String SAVEKEY_STATISTICS = "savekey_statistics";
    public static final String SAVEKEY_AUTOTOGGLEENABLED = "savekey_autotoggle";
    public static final String SAVEKEY_AUTOTOGGLETIME = "savekey_autotoggletime";
    public static final String SAVEKEY_UPDATELOG = "savekey_updatelog";
    public static final String SAVEKEY_IGNOREALWAYS = "ignore_always";
    public static final String SAVEKEY_CURRENTBADGE = "current_badge";

    //Intent Constants
    public static final String INTENT_UPDTEWIDGET = "com.renneza.mglibrary.update.runningservice";
    public static final String INTENT_CLICKWIDGET = "com.renneza.mglibrary.onclick";
    public static final String INTENT_UPDATEGUI = "com.renneza.mglibrary.update.gui";


    public static final int MaxLatestNotifications = 50;
    /**
     * Statistics.addLastBlocked trims the recent-app list to this many entries by dropping the
     * oldest.
     */
    public static final int MaxLastBlocked = 10;
    /**
     * Statistics.add keeps at most this many daily Statistic records, dropping the last one when a
     * new record pushes the list past it.
     */
    public static final int MaxStatistics = 40;
    /**
     * The auto-protection dialog lists these in array order and saves toggleTimes[which], so
     * reordering changes what each list position stores. getSettings falls back to the first entry
     * when nothing is saved.
     */
    public static final int[] toggleTimes = new int[]{300000, 600000, 1800000, 3600000};      //5 10 30 60 min in ms
    private RelativeLayout change_language, ignored_apps;
    private ImageView current_flag;
    private ImageView switch_startup, switch_autoprotection, switch_passcode, switch_notifications, switch_sound, switch_admin;
    private TextView tv_autoprotection;

    /**
     * setContentView must come before setup, because setup looks up views that only exist once the
     * layout is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings);
        setup();

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Caches every switch and row view in fields so getSettings and the listeners can reach them,
     * then attaches the click handlers.
     */
    private void setup() {
        switch_startup = findViewById(R.id.switch_startup);
        switch_autoprotection = findViewById(R.id.switch_auto_protection);
        switch_passcode = findViewById(R.id.switch_setpasscode);

        switch_notifications = findViewById(R.id.switch_notifications);
        switch_sound = findViewById(R.id.switch_sound);

        switch_admin = findViewById(R.id.switch_device_admin);

        current_flag = findViewById(R.id.current_flag);
        tv_autoprotection = findViewById(R.id.tv_autoprotection);

        change_language = findViewById(R.id.change_language);
        ignored_apps = findViewById(R.id.ignored_apps);

        initSetting();
    }

    /**
     * Refreshing here rather than in onCreate picks up changes made while another activity was on
     * top, for example a passcode set in Authentication.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSettings();
    }

    /**
     * Startup, auto-protection and sound default to isPro when never saved, so a pro user sees
     * them on before touching them. Notifications default to on. The passcode switch is on
     * whenever a non-empty passcode string is stored. The admin switch reflects the live
     * Admin.isActive state rather than a stored flag.
     */
    private void getSettings() {
        switch_startup.setImageResource(imageForState(tinyDB.getBoolean(SAVEKEY_STARTUP, isPro(this))));
        switch_autoprotection.setImageResource(imageForState(tinyDB.getBoolean(SAVEKEY_AUTOTOGGLEENABLED, isPro(this))));
        switch_passcode.setImageResource(imageForState(!tinyDB.getString(SAVEKEY_PASSCODE, "").equals("")));
        switch_notifications.setImageResource(imageForState(tinyDB.getBoolean(SAVEKEY_NOTIFICATIONS, true)));
        switch_sound.setImageResource(imageForState(tinyDB.getBoolean(SAVEKEY_SOUND, isPro(this))));
        switch_admin.setImageResource(imageForState(Admin.isActive(this)));

        // Language code defaults to "en" when none is saved.
        current_flag.setImageResource(Language.imageForLang(tinyDB.getString(SAVEKEY_LANGUAGE, "en")));

        // Converts the stored milliseconds to whole minutes, e.g. 1800000 gives "30 min". When
        // auto-protection is off, the text shows the "never" string instead of a time.
        tv_autoprotection.setText(getResources().getString(R.string.settings_desc_autoprotection_currently) + ": " + (tinyDB.getBoolean(SAVEKEY_AUTOTOGGLEENABLED, isPro(this)) ? TimeUnit.MILLISECONDS.toMinutes(tinyDB.getInt(SAVEKEY_AUTOTOGGLETIME, Settings.toggleTimes[0])) + " min" : getResources().getString(R.string.never)));
    }


    private void initSetting() {
        switch_startup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only pro users or buyers of packet 2 may change this. Everyone else gets the pro
                // dialog and nothing is written.
                if (isPro(Settings.this) || boughtPacket2(Settings.this)) {
                    // Flips the effective value, default included, so a pro user's first tap
                    // writes false.
                    tinyDB.putBoolean(SAVEKEY_STARTUP, !tinyDB.getBoolean(SAVEKEY_STARTUP, isPro(Settings.this)));
                    getSettings();
                } else
                    openProDialog(Settings.this, R.drawable.ic_pro_pc);
            }
        });

        switch_autoprotection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPro(Settings.this) || boughtPacket2(Settings.this)) {
                    // Turning auto-protection off takes one tap. Turning it on only happens inside
                    // the dialog's item callback, so cancelling with the negative button leaves it
                    // disabled.
                    if (tinyDB.getBoolean(SAVEKEY_AUTOTOGGLEENABLED, isPro(Settings.this))) {
                        tinyDB.putBoolean(SAVEKEY_AUTOTOGGLEENABLED, false);
                    } else {
                        final ArrayAdapter<String> arrayAdapter;
                        arrayAdapter = new ArrayAdapter<>(Settings.this, android.R.layout.simple_list_item_1);
                        for (int time : toggleTimes)
                            arrayAdapter.add(TimeUnit.MILLISECONDS.toMinutes(time) + " min");

                        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);

                        builder.setTitle(getResources().getString(R.string.select_time) + "...");

                        builder.setNegativeButton(android.R.string.no, null);

                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                tinyDB.putBoolean(SAVEKEY_AUTOTOGGLEENABLED, true);
                                // which is the tapped row index, which matches the toggleTimes
                                // index because the adapter was filled in array order.
                                tinyDB.putInt(SAVEKEY_AUTOTOGGLETIME, toggleTimes[which]);
                                getSettings();
                            }
                        });
                        // show returns immediately, so the getSettings call below redraws before
                        // the user picks a time. The item callback redraws again once a choice is
                        // made.
                        builder.show();
                    }
                    // Clears the widget-running flag on every permitted tap, whether protection
                    // was switched off or the picker was opened.
                    if (tinyDB.getBoolean(SAVEKEY_CURRENTLYWIDGETRUNNING, false))
                        tinyDB.putBoolean(SAVEKEY_CURRENTLYWIDGETRUNNING, false);

                    getSettings();
                } else {
                    openProDialog(Settings.this, R.drawable.ic_pro_pc);
                }
            }
        });

        switch_passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 3 to Authentication when a passcode is already stored and 1 when none is.
                // The extra's key and codes must match what Authentication reads.
                int statusCode;
                if (!tinyDB.getString(SAVEKEY_PASSCODE, "").equals(""))
                    statusCode = 3;
                else
                    statusCode = 1;

                Intent intent = new Intent(getApplicationContext(), Authentication.class);
                intent.putExtra("passcode_status", statusCode);
                startActivity(intent);
            }
        });

        switch_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not gated, unlike the other switches. The default matches getSettings, so the
                // first tap writes false.
                tinyDB.putBoolean(SAVEKEY_NOTIFICATIONS, !tinyDB.getBoolean(SAVEKEY_NOTIFICATIONS, true));
                getSettings();
            }
        });

        switch_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPro(Settings.this) || boughtPacket2(Settings.this)) {
                    tinyDB.putBoolean(SAVEKEY_SOUND, !tinyDB.getBoolean(SAVEKEY_SOUND, isPro(Settings.this)));
                    getSettings();
                } else
                    openProDialog(Settings.this, R.drawable.ic_pro_pc);
            }
        });

        switch_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPro(Settings.this) || boughtPacket2(Settings.this)) {
                    // Removing admin here does not trigger onResume, so the switch image is set to
                    // off directly. Granting goes through Admin.open, and its result returns via
                    // onActivityResult.
                    if (Admin.isActive(Settings.this)) {
                        Admin.getPolicyManager(Settings.this).removeActiveAdmin(Admin.getAdmin(Settings.this));
                        switch_admin.setImageResource(imageForState(false));
                        Whitelist.showSnackbar(Settings.this, getResources().getString(R.string.admin_removed), false);
                    } else {
                        Admin.open(Settings.this);
                    }
                } else
                    openProDialog(Settings.this, R.drawable.ic_pro_pc);
            }
        });

        change_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.select(Settings.this);
            }
        });

        ignored_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.this, Ignored.class));
            }
        });
    }


    /**
     * Opens a mail chooser addressed to support, with a subject and a body of blank lines, a
     * separator and Support.getSystemInfo output below it. If no app handles SENDTO, it shows a
     * short toast instead of throwing.
     */
    public static void help(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:support@vendor.example";
        Uri uri = Uri.parse(uriText);
        sendIntent.setData(uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.subject_hint));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n=====\n" + Support.getSystemInfo(context));
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.contact_support) + "..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares plain text made of the share string and a store link built from this app's package
     * name. No ActivityNotFoundException handling is done here.
     */
    public static void share(Context context) {
        String appPackageName = context.getPackageName();
        String appLink = "https://play.google.com/store/apps/details?id=" + appPackageName;
        String message = context.getResources().getString(R.string.share) + "\n\n" + appLink;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_via) + "..."));
    }

    /**
     * Tries the market: scheme first so a store app opens. If no app handles it, it falls back to
     * the web URL for the same package.
     */
    public static void like(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Same market-then-web fallback as like, but for the developer page identified by the
     * inherited dev_id.
     */
    public static void devPage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + dev_id)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + dev_id)));
        }
    }


    public static void uninstall(final Context context) {
        Uninstall uninstall = new Uninstall(context);
        uninstall.execute();
    }

    /**
     * Finishes the activity in doInBackground, then starts ACTION_DELETE for this package in
     * onPostExecute. The context is cast to Activity, so passing any other Context throws
     * ClassCastException.
     */
    private static class Uninstall extends AsyncTask<Void, Void, Void> {
        private Context context;

        public Uninstall(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ((Activity) context).finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }


    /**
     * Maps a boolean to the on or off switch image used by every switch in getSettings.
     */
    private static int imageForState(boolean b) {
        return b ? R.mipmap.ic_switch_on_new : R.mipmap.ic_switch_off_new;
    }

    /**
     * Redraws only when the admin request returns RESULT_OK. Other request codes and results leave
     * the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Admin.REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                getSettings();
            }
        }
    }


    /**
     * Immutable holder pairing a Type with two int values set once in the constructor.
     */
    public static class Section {

        private Type type;
        private int icon;
        private int title;

        public Section(Type type, int icon, int title) {
            this.type = type;
            this.icon = icon;
            this.title = title;
        }

        public Type getType() {
            return type;
        }

        public int getIcon() {
            return icon;
        }

        public int getTitle() {
            return title;
        }

    }

    public enum Type {
        ProtectionConsole, DeepDetective, Whitelist, NotificationCenter, Configuration, InApp, Uninstall
    }
}
