/*
 * Keeps daily detection statistics and per-app event timestamps in TinyDB storage. Statistic
 * records are keyed by a yyyyMMdd date string and kept newest-first under one list key. add
 * inserts a record at the front and trims the oldest, get finds a record by date or builds an
 * empty one, and update replaces a record in place or falls back to add. addCount rolls a 30-day
 * history of block counts when the day changes, while protocolApp and canNotify share per-package
 * timestamp lists. A true "disable_logging" flag stops addCount, protocolApp, add and update from
 * writing.
 */
package com.renneza.guardproject.utility;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Statistics {

    /**
     * Day key used by Statistic.date, get and getAllStatistics; two records compare equal only
     * when these strings match.
     */
    @NonNull
    public static final String format_statistic = "yyyyMMdd";
    /**
     * Second-precision timestamp format: canNotify parses what protocolApp writes, so both must
     * use this same pattern.
     */
    @NonNull
    public static final String format_logfile = "yyyyMMddHHmmss";

    /**
     * Bumps the overall counter on every call. On the first call of a new day, it appends the
     * previous day's block count to a rolling 30-slot history, and only one value is appended
     * however many days have passed.
     */
    public static void addCount(@NonNull Context context) {
        TinyDB tinyDB = new TinyDB(context);
        if (tinyDB.getBoolean("disable_logging", false)) return;

        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        @NonNull String date = simpleDateFormat.format(new Date());
        @NonNull String Last_launch = tinyDB.getString("Last_launch", "2016/01/01");

        if (!Last_launch.equals(date)) {
            ArrayList<Integer> detected_last_days = tinyDB.getListInt("detected_last_days");
            if (Last_launch.equals("2016/01/01")) {
                // Front-pads with zeros, so an empty history becomes 30 entries and a chart of the
                // last 30 days starts full.
                while (detected_last_days.size() < 30) {
                    detected_last_days.add(0, 0);
                }
            }
            // Stored before the lookup, so a ParseException below still advances the day and the
            // rollover is not retried.
            tinyDB.putString("Last_launch", date);

            try {
                Statistic statistic = Statistics.get(context, simpleDateFormat.parse(Last_launch));
                // Appending then dropping index 0 keeps a full list at 30: 30 entries plus one
                // gives 31, and the oldest is removed.
                detected_last_days.add(statistic.getBlockAmount());
                if (detected_last_days.size() > 30) {
                    detected_last_days.remove(0);
                }
                tinyDB.putListInt("detected_last_days", detected_last_days);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Counts every call, including repeated calls on the same day.
        tinyDB.putInt("detected_overall", tinyDB.getInt("detected_overall", 0) + 1);
    }

    /**
     * Returns false when the package is always-ignored and hasPro holds, or when either of its
     * timestamp lists has a newest entry logged within the last ten minutes. Otherwise it returns
     * true, and it also returns true if a stored timestamp cannot be parsed.
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean canNotify(@NonNull Context context, @NonNull String packageName) {
        if (containsIgnoreAlways(context, packageName) && ThisAppCompatActivity.hasPro(context))
            return false;

        @NonNull final TinyDB savedLogs = new TinyDB(context);
        @NonNull ArrayList<String> saveKeyName = savedLogs.getListString(packageName);
        @NonNull ArrayList<String> saveKeyNameCanAccess = savedLogs.getListString(packageName + "_canAccess");
        try {
            // Index 0 is the newest entry, because protocolApp inserts at the front; an empty list
            // counts as "long ago".
            long differenceSaveKeyName = saveKeyName.isEmpty() ? Integer.MAX_VALUE : difference(new SimpleDateFormat(format_logfile, Locale.getDefault()).parse(saveKeyName.get(0)), new Date());
            long differenceSaveKeyNameCanAccess = saveKeyNameCanAccess.isEmpty() ? Integer.MAX_VALUE : difference(new SimpleDateFormat(format_logfile, Locale.getDefault()).parse(saveKeyNameCanAccess.get(0)), new Date());
            // A timestamp in the future does not count as a recent entry
            if (differenceSaveKeyName < 0) {
                differenceSaveKeyName = Integer.MAX_VALUE;
            }
            if (differenceSaveKeyNameCanAccess < 0) {
                differenceSaveKeyNameCanAccess = Integer.MAX_VALUE;
            }
            // 10 * 60 * 1000 = 600000 ms. For example, an entry logged 5 minutes ago gives 300000,
            // which is at most 600000, so the method returns false.
            return !(differenceSaveKeyName <= (10 * 60 * 1000) || differenceSaveKeyNameCanAccess <= (10 * 60 * 1000));
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Milliseconds from dateFirst to dateSecond, positive when dateFirst is earlier; any
     * exception, such as a null argument, yields Integer.MAX_VALUE so the caller treats it as old.
     */
    private static long difference(Date dateFirst, Date dateSecond) {
        try {
            return dateSecond.getTime() - dateFirst.getTime();
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Prepends the current time to the package's list, keyed by packageName or by packageName +
     * "_canAccess" depending on canAccess; no entries are removed here.
     */
    public static void protocolApp(@NonNull Context context, @NonNull String packageName, boolean canAccess) {
        TinyDB tinyDB = new TinyDB(context);
        if (tinyDB.getBoolean("disable_logging", false)) return;

        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format_logfile, Locale.getDefault());
        @NonNull ArrayList<String> saveNotDetectedApps = tinyDB.getListString(canAccess ? (packageName + "_canAccess") : packageName);

        saveNotDetectedApps.add(0, simpleDateFormat.format(new Date()));
        tinyDB.putListString(canAccess ? (packageName + "_canAccess") : packageName, saveNotDetectedApps);
    }

    /**
     * Adds the package to the ignore list at most once; unlike the logging methods, it ignores
     * "disable_logging".
     */
    public static void addIgnoreAlways(Context context, String packageName) {
        TinyDB tinyDb = new TinyDB(context);
        ArrayList<String> ignoreAlways = tinyDb.getListString("ignore_always");
        if (!ignoreAlways.contains(packageName)) {
            ignoreAlways.add(packageName);
            tinyDb.putListString("ignore_always", ignoreAlways);
        }
    }

    private static boolean containsIgnoreAlways(Context context, @NonNull String packageName) {
        TinyDB tinyDb = new TinyDB(context);
        ArrayList<String> ignoreAlways = tinyDb.getListString("ignore_always");
        return ignoreAlways.contains(packageName);
    }

    /**
     * Returns true only if the package was present and has been removed and saved.
     */
    public static boolean removeIgnoreAlways(Context context, String packageName) {
        TinyDB tinyDb = new TinyDB(context);
        ArrayList<String> ignoreAlways = tinyDb.getListString("ignore_always");
        if (ignoreAlways.contains(packageName)) {
            ignoreAlways.remove(packageName);
            tinyDb.putListString("ignore_always", ignoreAlways);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns stored records newest-first but drops the first one when it is today's, so only
     * completed days appear. Any exception is swallowed and returns whatever was collected so far,
     * possibly an empty list.
     */
    public static List<Statistic> getAllStatistics(@NonNull Context context) {
        List<Statistic> list = new ArrayList<>();
        try {
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format_statistic, Locale.getDefault());
            ArrayList<Object> statList = (new TinyDB(context)).getListObject("savekey_statistics_new", Statistic.class);

            for (int i = 0; i < statList.size(); i++) {
                if (i == 0 && ((Statistic) statList.get(0)).date.equals(simpleDateFormat.format(new Date())))
                    continue;
                list.add((Statistic) statList.get(i));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static void add(Context context, Statistic stats) {
        TinyDB tinyDB = new TinyDB(context);
        if (tinyDB.getBoolean("disable_logging", false)) return;

        ArrayList<Object> statList = tinyDB.getListObject("savekey_statistics_new", Statistic.class);
        statList.add(0, stats);
        // Only one record is removed per call, so a list above the limit shrinks by one with each
        // add.
        if (statList.size() > Settings.getMaxReports(context)) {
            statList.remove(statList.size() - 1);
        }
        tinyDB.putListObject("savekey_statistics_new", statList);
    }

    /**
     * Linear search for the first record whose date string matches the formatted date. When none
     * matches, a new empty Statistic is returned without being stored, so callers persist it
     * through update.
     */
    public static Statistic get(Context context, Date date) {
        ArrayList<Object> statList = (new TinyDB(context)).getListObject("savekey_statistics_new", Statistic.class);

        int rightOne = -1;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format_statistic, Locale.getDefault());
        String now = simpleDateFormat.format(date);
        for (int i = 0; i < statList.size(); i++) {
            if (now.equals((((Statistic) statList.get(i)).date))) {
                rightOne = i;
                break;
            }
        }
        if (rightOne >= 0) {
            return (Statistic) statList.get(rightOne);
        } else {
            return new Statistic(date);
        }
    }

    public static void update(Context context, Statistic stats) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> statList = tinyDB.getListObject("savekey_statistics_new", Statistic.class);
        // Checked after the list is read, so a disabled flag still costs one read but writes
        // nothing.
        if (tinyDB.getBoolean("disable_logging", false)) return;
        int rightOne = -1;
        for (int i = 0; i < statList.size(); i++) {
            if (stats.date.equals((((Statistic) statList.get(i)).date))) {
                rightOne = i;
                break;
            }
        }
        if (rightOne >= 0) {
            // Inserting at rightOne shifts the old record to rightOne + 1, which is then removed,
            // keeping the record's position in the newest-first order.
            statList.add(rightOne, stats);
            statList.remove(rightOne + 1);
            tinyDB.putListObject("savekey_statistics_new", statList);
        } else {
            // A date not yet stored goes through add, so it lands at the front and the size limit
            // applies.
            add(context, stats);
        }
    }


    /**
     * Per-day record stored and restored by TinyDB as a Statistic.class object list; date is its
     * identity for get and update.
     */
    public static class Statistic {
        @NonNull
        public String date;
        @NonNull
        public ArrayList<Logfile> logfile = new ArrayList<>();
        @NonNull
        public ArrayList<String> blockedApps = new ArrayList<>();
        @NonNull
        public ArrayList<String> notBlockedApps = new ArrayList<>();
        @NonNull
        public ArrayList<String> newDetectedApps = new ArrayList<>();
        @NonNull
        public ArrayList<Notification> notifications = new ArrayList<>();

        @SuppressLint("SimpleDateFormat")
        public Statistic(Date date) {
            this.date = (new SimpleDateFormat(Statistics.format_statistic, Locale.getDefault())).format(date);
        }

        /**
         * Counts list entries, so a package added twice to blockedApps counts twice.
         */
        public int getBlockAmount() {
            return this.blockedApps.size();
        }
    }

    /**
     * Event text paired with the time of construction, formatted with format_logfile.
     */
    public static class Logfile {

        @NonNull
        private String mTime;
        @NonNull
        private String mEvent;

        public Logfile(@NonNull final String event) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format_logfile, Locale.getDefault());
            this.mTime = simpleDateFormat.format(new Date());
            this.mEvent = event;
        }

        @NonNull
        public String getTime() {
            return mTime;
        }

        @NonNull
        public String getEvent() {
            return mEvent;
        }
    }

    /**
     * Notification content with its creation time; the two-argument constructor leaves type at its
     * default of Normal.
     */
    public static class Notification {

        @NonNull
        private Type type = Type.Normal;
        @NonNull
        private String title;
        @NonNull
        private String contentText;
        @NonNull
        private String timeStamp;

        public Notification(@NonNull final Type type, @NonNull final String title, @NonNull final String contentText) {
            this.type = type;
            this.title = title;
            this.contentText = contentText;
            timeStamp = new SimpleDateFormat(format_logfile, Locale.getDefault()).format(new Date());
        }

        public Notification(@NonNull final String title, @NonNull final String contentText) {
            this.title = title;
            this.contentText = contentText;
            timeStamp = new SimpleDateFormat(format_logfile, Locale.getDefault()).format(new Date());
        }

        @NonNull
        public Type getType() {
            return type;
        }

        @NonNull
        public String getTitle() {
            return title;
        }

        @NonNull
        public String getContentText() {
            return contentText;
        }

        @NonNull
        public String getTimeStamp() {
            return timeStamp;
        }


        /**
         * Kind of notification; only the three-argument constructor sets anything other than
         * Normal.
         */
        public enum Type {
            Normal,
            DeepDetective,
        }
    }
}
