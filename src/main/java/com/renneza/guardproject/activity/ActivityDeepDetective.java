/*
 * Settings screen for two scan features: a standard one that needs usage-access permission and a
 * "live" one that runs on chosen weekdays at a chosen time. Switch states and the schedule are
 * persisted in tinyDB. Each day toggle or time pick edits liveTimeObject and calls scheduleJob,
 * which saves the object and then has createJob re-read it from storage to set a one-shot exact
 * alarm that broadcasts the scan intent. Permission is requested by askDDPermission opening the
 * system usage-access screen; onResume then checks the askingDeepDetective flag to finish that
 * round trip.
 */
package com.renneza.guardproject.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityDeepDetective extends ThisAppCompatActivity {

    /**
     * Read from the system 12/24-hour setting in setupDeepDetectiveLive before the first
     * setScheduleTime call; both the time label and the TimePickerDialog use it.
     */
    private boolean format24 = false;
    /**
     * True only while the user has been sent to the usage-access settings screen, so onResume can
     * tell a return from that screen apart from any other resume.
     */
    private boolean askingDeepDetective = false;

    /**
     * Working copy of the stored schedule; the day buttons and the time picker change it, and
     * scheduleJob writes it back.
     */
    private LiveTime liveTimeObject;

    private SwitchCompat switchDeepDetectiveStd;
    private SwitchCompat switchDeepDetectiveLive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deepdetective);
        Utility.ToolbarHelper.setup(this, "Deep Detective\u2122");
        Utility.ScrollHelper.setup(this, false);

        // The standard switch is assigned here, and onResume dereferences it, so it relies on
        // onCreate having run first.
        setupDeepDetectiveStd();
        setupDeepDetectiveLive();
        setupDescription();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches permission revoked while the screen was in the background; if the switch was on,
        // unchecking it fires its listener, which stores false.
        if (!Utility.AppPermission.hasUsageStats(this)) switchDeepDetectiveStd.setChecked(false);

        // The flag is cleared before checking so each settings round trip is handled once. If
        // access is now granted, setChecked(true) goes through the listener, which passes the
        // permission test and stores true; otherwise the dialog is shown again until the user
        // cancels or grants.
        if (askingDeepDetective) {
            askingDeepDetective = false;
            if (Utility.AppPermission.hasUsageStats(this)) {
                switchDeepDetectiveStd.setChecked(true);
                Toast.makeText(this, getString(R.string.deepDetectiveStd_permissionSet), Toast.LENGTH_LONG).show();
            } else {
                askDDPermission();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar back arrow closes the screen; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupDeepDetectiveStd() {
        final TextView descriptionLite = findViewById(R.id.desc_dd_lite);
        final RelativeLayout ddStdLayout = findViewById(R.id.dd_std);
        switchDeepDetectiveStd = findViewById(R.id.switchDD);

        // The "lite" note is shown only when the inherited hasPro flag is false.
        descriptionLite.setVisibility(hasPro ? View.GONE : View.VISIBLE);

        // The initial state is set before the listener is attached, so loading it writes nothing
        // back to tinyDB.
        switchDeepDetectiveStd.setChecked(Settings.isDeepDetectiveStdEnabled(this));
        // Tapping anywhere on the row goes through performClick, so the same change listener
        // handles it.
        ddStdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDeepDetectiveStd.performClick();
            }
        });
        switchDeepDetectiveStd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on without usage access flips the switch back; that nested
                // setChecked(false) re-enters this listener with false and stores false, and then
                // the permission dialog opens.
                if (isChecked && !Utility.AppPermission.hasUsageStats(getContext())) {
                    switchDeepDetectiveStd.setChecked(false);
                    askDDPermission();
                } else {
                    tinyDB.putBoolean("enable_deepdetective", isChecked);
                }
            }
        });
    }

    private void setupDeepDetectiveLive() {
        Button monday = findViewById(R.id.monday);
        Button tuesday = findViewById(R.id.tuesday);
        Button wednesday = findViewById(R.id.wednesday);
        Button thursday = findViewById(R.id.thursday);
        Button friday = findViewById(R.id.friday);
        Button saturday = findViewById(R.id.saturday);
        Button sunday = findViewById(R.id.sunday);
        Button buttonUpdateSignature = findViewById(R.id.mButtonUpdateSignature);
        final TextView mScheduledTime = findViewById(R.id.mTime);
        final TextView lastCheck = findViewById(R.id.last_update);
        final TextView signatureVersion = findViewById(R.id.signature);
        final LinearLayout ddLiveSettings = findViewById(R.id.ddLiveSettings);
        final RelativeLayout ddLive = findViewById(R.id.dd_live);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        switchDeepDetectiveLive = findViewById(R.id.mSwitchDDLive);
        // Shown as on only when the inherited hasDDLive flag and the stored setting are both true.
        switchDeepDetectiveLive.setChecked(hasDDLive && Settings.isDeepDetectiveLiveEnabled(this));
        signatureVersion.setText(Signature.getVersion(this));
        lastCheck.setText(Utility.dateToString(ActivityDeepDetective.this, Signature.getLastCheck(this)));
        // Manual signature update; both callbacks refresh the last-check time, but only a
        // successful one also replaces the shown version. The toast text depends on
        // showNotification.
        buttonUpdateSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getString(R.string.scaning_for_updates), Toast.LENGTH_SHORT).show();
                Signature.update(getContext(), new Listener.SignatureResult() {
                    @Override
                    public void onSuccessResponse(String version, boolean showNotification) {
                        signatureVersion.setText(version);
                        lastCheck.setText(Utility.dateToString(ActivityDeepDetective.this, Signature.getLastCheck(getContext())));
                        Toast.makeText(getContext(), getContext().getString(showNotification ? R.string.success_dd_live_signature_update : R.string.no_dd_live_signature_update), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onErrorResponse(Signature.ErrorType code, String msg) {
                        lastCheck.setText(Utility.dateToString(ActivityDeepDetective.this, Signature.getLastCheck(getContext())));
                        Toast.makeText(getContext(), getString(R.string.error_signature), Toast.LENGTH_SHORT).show();
                    }
                }, true);
            }
        });

        liveTimeObject = getLiveTime(this);

        // Must come before setScheduleTime below, which reads format24.
        format24 = DateFormat.is24HourFormat(this);

        setScheduleTime(mScheduledTime, liveTimeObject.hourOfDay, liveTimeObject.minute);

        // Selected days are drawn in the accent color and unselected days in the normal text
        // color; each click handler below keeps this mapping.
        monday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
        tuesday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
        wednesday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
        thursday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
        friday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
        saturday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
        sunday.setTextColor(Utility.getColorAttribute(this, liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));

        // Each weekday button flips its flag, recolors itself, and reschedules at once; createJob
        // does nothing while live mode is off, so toggling then only persists the choice.
        monday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.mon = !liveTimeObject.mon;
                monday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.mon ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        tuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.tue = !liveTimeObject.tue;
                tuesday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.tue ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        wednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.wed = !liveTimeObject.wed;
                wednesday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.wed ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        thursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.thu = !liveTimeObject.thu;
                thursday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.thu ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        friday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.fri = !liveTimeObject.fri;
                friday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.fri ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        saturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.sat = !liveTimeObject.sat;
                saturday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.sat ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        sunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveTimeObject.sun = !liveTimeObject.sun;
                sunday.setTextColor(Utility.getColorAttribute(getContext(), liveTimeObject.sun ? R.attr.colorAccent : R.attr.textColor));
                scheduleJob();
            }
        });

        // The day/time panel is visible only while live mode is on; the listener below keeps that
        // in sync.
        ddLiveSettings.setVisibility(switchDeepDetectiveLive.isChecked() ? View.VISIBLE : View.GONE);
        switchDeepDetectiveLive.setVisibility(hasDDLive ? View.VISIBLE : View.GONE);
        // Without hasDDLive the switch is hidden and the upgrade section takes its place.
        findViewById(R.id.proDeepDetective).setVisibility(hasDDLive ? View.GONE : View.VISIBLE);

        ddLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDeepDetectiveLive.performClick();
            }
        });
        switchDeepDetectiveLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Without hasDDLive nothing is stored, and any change sent to the switch,
                // including one forwarded from a row tap, opens ActivityInApp instead.
                if (hasDDLive) {
                    tinyDB.putBoolean("enable_deepdetective_live", isChecked);

                    ddLiveSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Sends a local broadcast with the registerUpdates action on every change,
                    // whether live mode was turned on or off.
                    broadcastManager.sendBroadcast(new Intent(Utility.IntentFilter.registerUpdates(getContext())));

                    // An alarm is scheduled only when live mode is turned on.
                    if (isChecked) {
                        scheduleJob();
                    }
                } else {
                    startActivity(new Intent(getContext(), ActivityInApp.class));
                }
            }
        });

        // Updates the label first, then the stored hour and minute, then reschedules from the new
        // values.
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setScheduleTime(mScheduledTime, hourOfDay, minute);

                liveTimeObject.hourOfDay = hourOfDay;
                liveTimeObject.minute = minute;
                scheduleJob();
            }
        };

        mScheduledTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only with hasDDLive; in dark mode it is built with a dedicated
                // dialog style, otherwise with the default theme.
                if (hasDDLive) {
                    if (!isDarkMode) {
                        new TimePickerDialog(getContext(), listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24).show();
                    } else {
                        new TimePickerDialog(getContext(), R.style.AppTheme_Settings_TimePickerDialog, listener, liveTimeObject.hourOfDay, liveTimeObject.minute, format24).show();
                    }
                }
            }
        });
    }

    /**
     * In 12-hour format the hour shown is hourOfDay % 12 (12 where that is 0) with an AM or PM
     * suffix, so 15:05 shows as "03:05 PM" and 12:30 as "12:30 PM".
     */
    private void setScheduleTime(TextView mScheduledTime, int hourOfDay, int minute) {
        // "%02d" zero-pads both parts, so 9:05 shows as "09:05" in 24-hour mode; in 12-hour mode
        // midnight (hourOfDay 0) shows as "12:00 AM".
        mScheduledTime.setText(new StringBuilder()
                .append(String.format(Locale.getDefault(), "%02d:%02d", (format24) ? hourOfDay : (hourOfDay % 12 == 0 ? 12 : hourOfDay % 12), minute))
                .append((format24) ? "" : (hourOfDay >= 12) ? " PM" : " AM").toString());
    }

    /**
     * Static so createJob can load the schedule with only a Context.
     */
    private static LiveTime getLiveTime(Context context) {
        try {
            TinyDB tinyDB = new TinyDB(context);
            return (LiveTime) tinyDB.getObject("deepdetective_live_time", LiveTime.class);
        } catch (NullPointerException e) {
            // If reading throws a NullPointerException, the default is 03:00 with only Tuesday
            // selected (constructor order is mon, tue, …). This default is not saved until
            // scheduleJob runs.
            return new LiveTime(3, 0, false, true, false, false, false, false, false);
        }
    }

    private void setupDescription() {
        TextView titleView = findViewById(R.id.title);
        TextView descriptionView = findViewById(R.id.description);
        titleView.setText("Deep Detective\u2122");
        descriptionView.setText(getString(R.string.dialog_deepDetectiveStd_desc));
        // The hint stays hidden once the user has closed it; closing stores the flag and collapses
        // the hint with an animation.
        findViewById(R.id.mHint).setVisibility(tinyDB.getBoolean("help_deepdetective", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.hintClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tinyDB.putBoolean("help_deepdetective", true);
                Utility.Anim.collapse(findViewById(R.id.mHint));
            }
        });
    }

    /**
     * Saving must happen first: createJob does not see liveTimeObject and re-reads the schedule
     * from tinyDB through getLiveTime.
     */
    public void scheduleJob() {
        tinyDB.putObject("deepdetective_live_time", liveTimeObject);
        createJob(this);
    }

    /**
     * Schedules nothing unless the live subscription and the live setting are both on. addDays()
     * of -1 means no weekday is selected, so no alarm is set. Otherwise the date is moved forward
     * addDays days and set to the chosen hour and minute with seconds zeroed. Example: on
     * Wednesday at 10:00 with 03:00 and only Tuesday chosen, addDays is 6 and the alarm falls on
     * next Tuesday at 03:00.
     */
    public static void createJob(Context context) {
        if (hasDDLiveSubscription(context) && Settings.isDeepDetectiveLiveEnabled(context)) {
            try {
                LiveTime live = getLiveTime(context);
                int addDays = live.addDays();

                if (addDays >= 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.add(Calendar.DAY_OF_WEEK, addDays);
                    cal.set(Calendar.HOUR_OF_DAY, live.hourOfDay);
                    cal.set(Calendar.MINUTE, live.minute);
                    cal.set(Calendar.SECOND, 0);

                    // Each call builds an equal intent with request code 0, so getBroadcast
                    // returns the same PendingIntent and AlarmManager replaces any earlier alarm
                    // rather than adding a second one.
                    Intent intent = new Intent(Utility.IntentFilter.deepDetectiveScan(context));

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // From Android M the alarm uses setAndAllowWhileIdle so it can still fire
                    // while the device is in Doze; older versions use plain set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                                PendingIntent.getBroadcast(context, 0, intent, 0));
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                                PendingIntent.getBroadcast(context, 0, intent, 0));
                    }
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    private void askDDPermission() {
        new CustomDialog(this).setTitle(R.string.dialog_deepDetectiveStd_title).setMessage(R.string.dialog_deepDetectiveStd_desc)
                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The flag is raised before leaving so onResume handles the return. It
                            // is lowered again if the settings screen cannot be started, so no
                            // round trip is expected.
                            askingDeepDetective = true;
                            startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                        } catch (Exception e) {
                            askingDeepDetective = false;
                            Toast.makeText(getContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private Context getContext() {
        return this;
    }

    /**
     * Stored and loaded as one object under "deepdetective_live_time"; hourOfDay holds 0–23 as
     * given by TimePickerDialog.
     */
    private static class LiveTime {

        private int hourOfDay;
        private int minute;

        private boolean mon;
        private boolean tue;
        private boolean wed;
        private boolean thu;
        private boolean fri;
        private boolean sat;
        private boolean sun;

        private LiveTime(int hourOfDay, int minute, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            this.mon = mon;
            this.tue = tue;
            this.wed = wed;
            this.thu = thu;
            this.fri = fri;
            this.sat = sat;
            this.sun = sun;
        }

        /**
         * Returns how many days from today the next selected run falls, from 0 to 7, or -1 when no
         * day is selected.
         */
        private int addDays() {
            // The order Sunday to Saturday matches Calendar.DAY_OF_WEEK minus one (SUNDAY is 1),
            // so currentDay below indexes this list directly.
            List<Boolean> list = new ArrayList<>(Arrays.asList(sun, mon, tue, wed, thu, fri, sat));
            if (!list.contains(true)) {
                return -1;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            // Today counts as done unless the chosen time is strictly later than the current hour
            // and minute. At 03:00 with 03:00 chosen it is done, so today is skipped.
            boolean todayIsCompleted = !(hourOfDay > cal.get(Calendar.HOUR_OF_DAY) || hourOfDay == cal.get(Calendar.HOUR_OF_DAY) && minute > cal.get(Calendar.MINUTE));
            int currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

            // Rotates the week so index 0 is today and each index equals the days ahead. Example:
            // on Wednesday (index 3) with only Tuesday selected, daysAhead runs Wed to Tue, Tuesday
            // lands at index 6, and the scan is 6 days away.
            List<Boolean> daysAhead = new ArrayList<>();
            for (int i = currentDay; i < list.size(); i++) {
                daysAhead.add(list.get(i));
            }
            for (int i = 0; i < currentDay; i++) {
                daysAhead.add(list.get(i));
            }

            // Starting at 1 skips today once its time has passed.
            for (int i = todayIsCompleted ? 1 : 0; i < daysAhead.size(); i++) {
                if (daysAhead.get(i)) return i;
            }
            // Reached only when today is done and today is the only selected day; the run then
            // falls on the same weekday next week.
            return 7;
        }
    }
}
