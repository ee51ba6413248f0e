/*
 * Renders the configuration screen and also holds the shared preference key names and static
 * getters that read those preferences through TinyDB from any Context. onCreate sets up each
 * section in turn: general, whitelist, DeepDetective, protection and events. The listeners it
 * attaches write straight back to TinyDB, while onResume re-reads the passcode, admin and
 * ignored-app state that other screens change. Many rows are gated on hasPro, isCG and isMG from
 * the base activity, and a gated control is hidden, disabled or opens ActivityInApp instead of
 * saving. Seekbars hold indexes into fixed value arrays, and the matching getters replace any
 * stored value outside those arrays with a default, so the index lookup always finds a match.
 */
package com.renneza.guardproject.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.receiver.BootUpReceiver;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Statistics;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.adapter.LanguageListAdapter;
import com.renneza.guardproject.utility.admin.Admin;
import com.renneza.guardproject.utility.language.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Settings extends ThisAppCompatActivity {
    /**
     * Key names shared with the rest of the app; changing a string value orphans whatever was
     * already saved under the old one.
     */
    public static final String SAVE_KEY_LANGUAGE = "language";

    public static final String SAVE_KEY_DETECTED_TOTAL = "detected_overall";
    public static final String SAVE_KEY_DETECTED_LAST_DAYS = "detected_last_days";
    public static final String SAVE_KEY_FOUND_THREATS = "found_threats";

    public static final String SAVE_KEY_FIRSTLAUNCH = "firstLaunch";
    public static final String SAVE_KEY_PROTECTIONMODE = "protection_mode";
    public static final String SAVE_KEY_STEALTH = "stealth_mode_enabled";
    public static final String SAVE_KEY_AUTOTOGGLETIME = "savekey_autotoggletime";

    public static final String SAVE_KEY_LOGGING = "disable_logging";
    public static final String SAVE_KEY_STATISTICS = "savekey_statistics_new";
    public static final String SAVE_KEY_NOTIFICATIONS = "disable_notification_new";
    public static final String SAVE_KEY_STARTUP = "autorun_boot";

    public static final String SAVE_KEY_PASSPROTECION = "Build";
    /**
     * Callers get a different key depending on isCG(context), so a flag written in one case is
     * never read back under the other case's key.
     */
    public static String getSaveKeyProtection(Context context) {
        return isCG(context) ? "camDisabled" : "micDisabled";
    }

    public static final String SAVE_KEY_THEME = "theme";

    public static final String SAVE_KEY_WHITELISTEDAPPS = "whitelisted_apps";
    public static final String SAVE_KEY_IGNOREALWAYS = "ignore_always";
    public static final String SAVE_KEY_MAX_REPORTS = "max_reports";
    public static final String SAVE_KEY_SYSTEMAPPS = "system_apps2";

    public static final String SAVE_KEY_FIRST_DD_ASK = "firstAsk";
    public static final String SAVE_KEY_DDENABLED = "enable_deepdetective";
    public static final String SAVE_KEY_DDDELAY = "delay";

    public static final String SAVE_KEY_DDENABLED_LIVE = "enable_deepdetective_live";
    public static final String SAVE_KEY_DD_LIVE_TIME = "deepdetective_live_time";
    public static final String SAVE_KEY_DD_LIVE_FIRST_SCAN = "edeepdetective_live_first_scan";

    public static final String SAVE_KEY_USER_RATING = "user_rating";
    public static final String SAVE_KEY_USER_RATING_TEXT = "user_rating_text";

    public static final String HELP_WHITELIST = "help_whitelist";
    public static final String HELP_PROTECTIONCONSOLE = "help_protectionconsole";
    public static final String HELP_DEEPDETECTIVE = "help_deepdetective";

    public static final String DD_LIVE_SUBSCRIPTION = "dd_live_subscription";

    /**
     * Allowed report limits, indexed by seekbar position; position 3 (150) is also the default
     * used by getMaxReports.
     */
    private static final Integer[] maxReports = {25, 50, 100, 150, 250, 500};
    /**
     * Allowed auto-protection values, indexed by seekbar position; index 1 (300000) is the default
     * used by getAutoProtectionTime.
     */
    public static final Integer[] timesAutoProtection = {-1, 300000, 600000, 900000, 1800000, 3600000};

    /**
     * Only the presence of a stored string under the passcode key matters; its content is not
     * checked.
     */
    public static boolean isPassCodeSet(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString(SAVE_KEY_PASSPROTECION, null) != null;
    }

    /**
     * Defaults to 0 when nothing is stored; the value is used directly as the protection-mode
     * seekbar position.
     */
    public static int getProtectionMode(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(SAVE_KEY_PROTECTIONMODE, 0);
    }

    public static boolean isStealthMode(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean(SAVE_KEY_STEALTH, false);
    }

    /**
     * With nothing stored, the default follows hasPro(context), so boot start counts as on for pro
     * users who never touched the switch.
     */
    public static boolean isStartWithBoot(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean(SAVE_KEY_STARTUP, hasPro(context));
    }

    /**
     * Reads the stored value with 300000 as the default; a value not in timesAutoProtection, e.g.
     * 1200000, is overwritten with 300000, which is then returned, so the seekbar's indexOf never
     * gets -1.
     */
    public static int getAutoProtectionTime(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        int time = tinyDB.getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, Settings.timesAutoProtection[1]);
        if (Arrays.asList(Settings.timesAutoProtection).contains(time))
            return time;
        tinyDB.putInt(Settings.SAVE_KEY_AUTOTOGGLETIME, Settings.timesAutoProtection[1]);
        return Settings.timesAutoProtection[1];
    }

    public static boolean isDeepDetectiveLiveEnabled(Context context) {
        return new TinyDB(context).getBoolean(Settings.SAVE_KEY_DDENABLED_LIVE, false);
    }
    public static boolean isDeepDetectiveStdEnabled(Context context) {
        return new TinyDB(context).getBoolean(Settings.SAVE_KEY_DDENABLED, false);
    }

    /**
     * On O and later the screen sends the user to the system's notification settings for the app,
     * so this reports true there; below O the stored flag decides, and it is true when unset.
     */
    public static boolean isNotificationsEnabled(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return true;

        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean(Settings.SAVE_KEY_NOTIFICATIONS, true);
    }

    /**
     * Defaults to theme 0 when nothing has been chosen.
     */
    public static int getCurrentTheme(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(Settings.SAVE_KEY_THEME, 0);
    }

    public static boolean isWhitelistWithSystemApp(Context context) {
        return new TinyDB(context).getBoolean(Settings.SAVE_KEY_SYSTEMAPPS, false);
    }

    /**
     * Any exception while reading the list yields an empty list, so callers such as onResume can
     * call isEmpty without a failure path.
     */
    public static List<String> getIgnoredApps(Context context) {
        try {
            return new TinyDB(context).getListString(SAVE_KEY_IGNOREALWAYS);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Same validation as getAutoProtectionTime: a stored count outside maxReports, such as 75, is
     * replaced by maxReports[3] (150), which is saved and returned.
     */
    public static int getMaxReports(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        int count = tinyDB.getInt(SAVE_KEY_MAX_REPORTS, maxReports[3]);
        if (Arrays.asList(maxReports).contains(count))
            return count;
        tinyDB.putInt(SAVE_KEY_MAX_REPORTS, maxReports[3]);
        return maxReports[3];
    }

    /**
     * Returns a preference key name, not the version itself, picked by isCG(context);
     * getCurrentAppName below does the same for the name.
     */
    public static String getCurrentAppVersion(Context context) {
        return isCG(context) ? "cg_current_appversion" : "mg_current_appversion";
    }

    public static String getCurrentAppName(Context context) {
        return isCG(context) ? "cg_current_appname" : "mg_current_appname";
    }

    /**
     * Built at construction with five locales in display order; Russian and Czech use new Locale
     * because Locale has no constants for them, and each item's language code is what the language
     * dialog stores.
     */
    private final LanguageListAdapter mLanguageListAdapter = new LanguageListAdapter(this, new LanguageListAdapter.Item[]{
            new LanguageListAdapter.Item(Locale.ENGLISH, R.drawable.vector_flag_usa),
            new LanguageListAdapter.Item(Locale.GERMAN, R.drawable.vector_flag_germany),
            new LanguageListAdapter.Item(Locale.ITALIAN, R.drawable.vector_flag_italy),
            new LanguageListAdapter.Item(new Locale("ru"), R.drawable.vector_flag_russia),
            new LanguageListAdapter.Item(new Locale("cs"), R.drawable.vector_flag_czech)
    });

    /**
     * Kept as fields so onResume can re-sync them after the passcode or admin state changes on
     * other screens.
     */
    private SwitchCompat switchPasscode, switchAdmin;
    /**
     * Kept for onResume, which toggles the empty placeholder and rebuilds the list each time the
     * screen comes back.
     */
    private LinearLayout ignoredAppsEmpty;
    private RecyclerView ignoredAppsRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Utility.ToolbarHelper.setup(this, getString(R.string.sidebar_menu_title_configuration));
        Utility.ScrollHelper.setup(this, false);

        // These calls must run before onResume, because setupGeneral, setupProtection and
        // setupEvents assign the fields that onResume dereferences.
        setupGeneral();
        setupWhitelist();
        setupDeepDetective();
        setupProtection();
        setupEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passcode and admin changes finish on other screens, so the switches are set from the
        // stored and live state rather than left in their last toggled position.
        switchPasscode.setChecked(isPassCodeSet(Settings.this));
        switchAdmin.setChecked(Admin.isActive(getContext()));

        List<String> ignoredApps = getIgnoredApps(this);
        ignoredAppsEmpty.setVisibility(ignoredApps.isEmpty() ? View.VISIBLE : View.GONE);
        // A fresh adapter is built from the stored list on every resume, so entries added
        // elsewhere appear without any manual notification.
        ignoredAppsRecyclerView.setAdapter(new IgnoreAdapter(this, tinyDB.getListString(SAVE_KEY_IGNOREALWAYS)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen, and the event is still passed on to super.
        if (item.getItemId() == android.R.id.home) this.finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupGeneral() {
        // Two notification rows exist: on O and later only this one shows, opening the system
        // notification settings for this package; below O only the old row with an in-app switch
        // shows.
        findViewById(R.id.notificationArea).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        RelativeLayout mRelativeNotification = findViewById(R.id.notification);
        mRelativeNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.notificationAreaOld).setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        RelativeLayout mRelativeNotificationOld = findViewById(R.id.notificationOld);
        SwitchCompat mSwitchNotificationOld = findViewById(R.id.switchNotificationOld);
        mRelativeNotificationOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Tapping the row toggles the switch, so the switch's checked-change listener
                    // does the saving.
                    mSwitchNotificationOld.performClick();
                }
            }
        });
        // The switch shows the disabled state, so checked means notifications off, which is why it
        // is set from the negated getter and saves the negation. It is set before the listener is
        // attached, so the initial state isn't written back.
        mSwitchNotificationOld.setChecked(!isNotificationsEnabled(this));
        mSwitchNotificationOld.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        mSwitchNotificationOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    tinyDB.putBoolean(SAVE_KEY_NOTIFICATIONS, !isChecked);
                }
            }
        });

        switchAdmin = findViewById(R.id.switchAdmin);
        RelativeLayout mRelativeAdmin = findViewById(R.id.admin);
        TextView mProAdmin = findViewById(R.id.proAdmin);

        // Admin is locked only when the user lacks pro and isCG is false; the pro label then
        // shows, the switch hides, and a click on the row opens ActivityInApp.
        mProAdmin.setVisibility(!hasPro && !isCG ? View.VISIBLE : View.GONE);
        switchAdmin.setVisibility(!hasPro && !isCG ? View.GONE : View.VISIBLE);

        mRelativeAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAdmin.performClick();
            }
        });
        // Removing admin happens at once, while enabling first unchecks the switch and hands off
        // to Admin.open, so the switch turns on only when onResume later finds Admin.isActive
        // true.
        switchAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasPro && !isCG) startActivity(new Intent(Settings.this, ActivityInApp.class));
                else if (Admin.isActive(getContext())) {
                    Admin.getPolicyManager(getContext()).removeActiveAdmin(Admin.getAdmin(getContext()));
                    Toast.makeText(getContext(), getString(R.string.log_admin_removed), Toast.LENGTH_SHORT).show();
                } else {
                    switchAdmin.setChecked(false);
                    Admin.open(getContext());
                }
            }
        });

        AppCompatImageView flag = findViewById(R.id.flag);
        RelativeLayout mRelativeLanguage = findViewById(R.id.language);

        // The flag comes from the stored language code, with "en" used when none was saved.
        flag.setImageResource(Language.getFlag(tinyDB.getString(SAVE_KEY_LANGUAGE, "en")));

        mRelativeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomDialog(Settings.this)
                        .setTitle(getString(R.string.dialog_language_title))
                        .addAdapter(mLanguageListAdapter, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // getLanguage gives the bare code, e.g. "it" for Locale.ITALIAN;
                                // picking the stored language does nothing, and any other choice
                                // is saved and the activity restarted so the screen is rebuilt.
                                String languageUsed = mLanguageListAdapter.getItem(i).getLocale().getLanguage();
                                if (!tinyDB.getString(SAVE_KEY_LANGUAGE, "en").equals(languageUsed)) {
                                    tinyDB.putString(SAVE_KEY_LANGUAGE, languageUsed);
                                    Utility.restartActivity(getContext());
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    private void setupProtection() {
        // The protection mode and stealth rows appear only when isMG is true, and their listeners
        // check isMG again before saving.
        findViewById(R.id.protectionMode).setVisibility(isMG ? View.VISIBLE : View.GONE);
        final AppCompatSeekBar seekbarProtectionMode = findViewById(R.id.seekbarProtectionMode);
        seekbarProtectionMode.setProgress(Settings.getProtectionMode(this));
        seekbarProtectionMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags save the mode; programmatic progress changes are ignored.
                if (fromUser && isMG) {
                    tinyDB.putInt(Settings.SAVE_KEY_PROTECTIONMODE, progress);
                    if (Protection.isEnabled(Settings.this)) {
                        // A silent toggle while protection is on makes WidgetNotification restart
                        // it, so the newly saved mode is picked up.
                        sendBroadcast(new Intent(Utility.IntentFilter.toggleProtection(Settings.this)).putExtra("silent", true));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.stealthArea).setVisibility(isMG ? View.VISIBLE : View.GONE);
        SwitchCompat switchStealth = findViewById(R.id.switchStealth);
        RelativeLayout mRelativeStealth = findViewById(R.id.stealth);
        mRelativeStealth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStealth.performClick();
            }
        });
        // The initial state is applied before the listener is attached, so opening the screen
        // doesn't write the value back; the other switches and seekbars here follow the same
        // order.
        switchStealth.setChecked(isStealthMode(this));
        switchStealth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isMG) tinyDB.putBoolean(Settings.SAVE_KEY_STEALTH, isChecked);
            }
        });

        RelativeLayout mRelativePasscode = findViewById(R.id.passcode);
        mRelativePasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPasscode.performClick();
            }
        });

        // The row's listener above reads this field only when clicked, and by then it has been
        // assigned here.
        switchPasscode = findViewById(R.id.switchPasscode);
        switchPasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the toggle the click just made, so the switch keeps its state until
                // onResume checks whether a passcode is actually stored.
                switchPasscode.setChecked(!switchPasscode.isChecked());
                Intent intent = new Intent(Settings.this, ActivityAuthentication.class);
                // auth_key is 0 when no passcode is stored and 1 when one is, so
                // ActivityAuthentication can tell the two cases apart.
                if (tinyDB.getString(SAVE_KEY_PASSPROTECION, null) == null)
                    intent.putExtra("auth_key", 0);
                else
                    intent.putExtra("auth_key", 1);
                startActivity(intent);
            }
        });

        SwitchCompat switchBoot = findViewById(R.id.switchBoot);
        RelativeLayout mRelativeBoot = findViewById(R.id.boot);
        TextView mProBoot = findViewById(R.id.proBoot);
        // BootUpReceiver is switched on or off as a component, so the saved flag and the
        // receiver's enabled state change together.
        ComponentName componentName = new ComponentName(this, BootUpReceiver.class);

        // Without pro the pro label replaces the switch, and a click on the row opens
        // ActivityInApp instead of saving.
        mProBoot.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        switchBoot.setVisibility(hasPro ? View.VISIBLE : View.GONE);

        mRelativeBoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBoot.performClick();
            }
        });

        switchBoot.setChecked(isStartWithBoot(this));
        switchBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (hasPro) {
                    tinyDB.putBoolean(Settings.SAVE_KEY_STARTUP, isChecked);
                    PackageManager pm = getPackageManager();
                    // DONT_KILL_APP keeps the running process alive while the component state
                    // changes.
                    pm.setComponentEnabledSetting(componentName, isChecked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } else startActivity(new Intent(Settings.this, ActivityInApp.class));
            }
        });

        final AppCompatSeekBar seekbarAutoProtection = findViewById(R.id.seekbarAutoProtection);
        LinearLayout proAutoProtect = findViewById(R.id.proAutoProtect);
        proAutoProtect.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        // Progress is the index of the stored time in timesAutoProtection; getAutoProtectionTime
        // guarantees the value is in the array, so indexOf is never -1.
        seekbarAutoProtection.setProgress(Arrays.asList(timesAutoProtection).indexOf(Settings.getAutoProtectionTime(this)));
        // Without pro the bar is disabled and the pro label shows; the listener also checks hasPro
        // before saving.
        seekbarAutoProtection.setEnabled(hasPro);
        seekbarAutoProtection.setClickable(hasPro);
        seekbarAutoProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress indexes timesAutoProtection directly, e.g. position 4 stores 1800000.
                if (hasPro) tinyDB.putInt(Settings.SAVE_KEY_AUTOTOGGLETIME, timesAutoProtection[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupWhitelist() {
        final SwitchCompat switchWhistlist = findViewById(R.id.switchWhistlist);
        RelativeLayout mSystem = findViewById(R.id.mSystem);
        // Controls whether system apps are included in the whitelist; this row has no pro gate, so
        // every change is saved.
        switchWhistlist.setChecked(Settings.isWhitelistWithSystemApp(this));
        mSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWhistlist.performClick();
            }
        });
        switchWhistlist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tinyDB.putBoolean(Settings.SAVE_KEY_SYSTEMAPPS, isChecked);
            }
        });
    }

    private void setupDeepDetective() {
        RelativeLayout deepDetective = findViewById(R.id.deepDetective);
        deepDetective.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DeepDetective options live in their own activity, and this row only opens it.
                startActivity(new Intent(Settings.this, ActivityDeepDetective.class));
            }
        });
    }

    private void setupEvents() {
        ignoredAppsEmpty = findViewById(R.id.ignoredAppsEmpty);
        ignoredAppsRecyclerView = findViewById(R.id.ignoredAppsRecyclerView);
        RelativeLayout mIgnoredApps = findViewById(R.id.ignoredApps);
        TextView mProIgnored = findViewById(R.id.mProIgnored);
        ImageView mIgnoredAppsCollapser = findViewById(R.id.ignoredAppsCollapser);

        // Without pro the ignored-apps header shows the pro label instead of the collapse arrow,
        // and a tap opens ActivityInApp.
        mProIgnored.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        mIgnoredAppsCollapser.setVisibility(hasPro ? View.VISIBLE : View.GONE);

        ignoredAppsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ignoredAppsRecyclerView.setFocusable(false);
        // The list grows and shrinks as entries are removed, hence setHasFixedSize(false); it
        // takes no focus and keeps nested scrolling on.
        ignoredAppsRecyclerView.setHasFixedSize(false);
        ignoredAppsRecyclerView.setNestedScrollingEnabled(true);

        mIgnoredApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPro) {
                    // The section expands or collapses by toggling ignoredAppsAll, and the arrow
                    // rotates to 180 when open and back to 0 when closed.
                    boolean visible = findViewById(R.id.ignoredAppsAll).getVisibility() == View.VISIBLE;
                    findViewById(R.id.ignoredAppsAll).setVisibility(visible ? View.GONE : View.VISIBLE);
                    findViewById(R.id.ignoredAppsCollapser).animate().rotation(visible ? 0 : 180).start();
                } else startActivity(new Intent(Settings.this, ActivityInApp.class));
            }
        });

        final AppCompatSeekBar seekbarReports = findViewById(R.id.seekbarReports);
        LinearLayout mProReports = findViewById(R.id.mProReports);
        mProReports.setVisibility(hasPro ? View.GONE : View.VISIBLE);
        // As with auto-protection, getMaxReports guarantees a value in maxReports, so the index is
        // valid; e.g. 150 maps to position 3.
        seekbarReports.setProgress(Arrays.asList(maxReports).indexOf(Settings.getMaxReports(this)));
        seekbarReports.setEnabled(hasPro);
        seekbarReports.setClickable(hasPro);
        seekbarReports.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (hasPro) tinyDB.putInt(Settings.SAVE_KEY_MAX_REPORTS, maxReports[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Inside anonymous listeners this refers to the listener, so this helper supplies the activity
     * as the Context.
     */
    private Context getContext() {
        return Settings.this;
    }

    /**
     * Lists the package names passed in and removes entries from that same list when the user
     * confirms a removal.
     */
    public class IgnoreAdapter extends RecyclerView.Adapter<IgnoreAdapter.ViewHolder> {
        private List<String> mItem;
        private LayoutInflater mInflater;
        private PackageManager packageManager;
        private Context context;

        private IgnoreAdapter(Context context, List<String> data) {
            this.mItem = data;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            packageManager = context.getPackageManager();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_settings_ignored, parent, false));
        }

        @Override
        public void onBindViewHolder(IgnoreAdapter.ViewHolder holder, int position) {
            // If the package can't be looked up, e.g. it was uninstalled, the row falls back to a
            // launcher icon chosen by API level and shows the raw package name.
            String appPkg = mItem.get(position);

            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(appPkg, 0);
                holder.mIcon.setImageDrawable(packageManager.getApplicationIcon(ai));
                holder.mTitle.setText(packageManager.getApplicationLabel(ai).toString());
            } catch (Exception e) {
                holder.mIcon.setImageResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.mipmap.ic_launcher_none : R.mipmap.ic_launcher_default);
                holder.mTitle.setText(appPkg);
            }

            // Only the last row hides its divider; INVISIBLE keeps the row's height unchanged.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            holder.mRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomDialog(context)
                            .setTitle(R.string.settings_title_ignored)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.remove_ignored), holder.mTitle.getText().toString()))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stored ignore list is changed by
                                    // Statistics.removeIgnoreAlways; only when it reports success
                                    // is the row dropped and the empty placeholder re-checked, so
                                    // a failed removal leaves the row in place.
                                    if (Statistics.removeIgnoreAlways(context, appPkg)) {
                                        mItem.remove(holder.getAdapterPosition());
                                        notifyItemRemoved(holder.getAdapterPosition());
                                        findViewById(R.id.ignoredAppsEmpty).setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        /**
         * Holds the row's title, icon, remove cross and divider, looked up once for each inflated
         * row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public ImageView mIcon, mRemove;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.mTitle);
                mIcon = itemView.findViewById(R.id.mIcon);
                mRemove = itemView.findViewById(R.id.cross);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }
}
