/*
 * Keeps detection statistics in TinyDB. It tracks today's and all-time counters, a rolling 30-day
 * history, a capped list of recently blocked apps, per-app last-blocked timestamps used to
 * throttle notifications, and permanent and per-day ignore lists. Daily rollover is driven by a
 * stored "Last_launch" day string: update and addCount both compare it with today and, on a
 * change, append yesterday's count to the history and clear today's log. Per-day records are
 * Statistic objects keyed by a yyyyMMdd string. They are stored newest first under
 * SAVEKEY_STATISTICS and read through getStatistic, then written back through update(Context,
 * Statistic) or add. Every method opens its own TinyDB and reads, modifies and rewrites whole
 * lists, so nothing is cached between calls.
 */
package com.renneza.mglibrary;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Statistics {

    /**
     * Day key format for Statistic records. dateFormat_time is the second-resolution timestamp
     * format used for blocked-app times and protocol entries. Both use the default locale.
     */
    private static final String dateFormat = "yyyyMMdd";
    private static final String dateFormat_time = "yyyyMMddHHmmss";

    /**
     * Seeds the 30-day history with thirty zeros, overwriting any existing history.
     */
    public static void create(Context context) {
        TinyDB data = new TinyDB(context.getApplicationContext());
        ArrayList<Integer> logfile_overall = new ArrayList<>();
        for (int i = 0; i < 30; i++)
            logfile_overall.add(0);
        data.putListInt("detected_last_days", logfile_overall);
    }

    /**
     * Only acts when the stored day differs from today in yyyy/MM/dd form. The default sentinel
     * marks a first launch, in which case nothing is archived or cleared and only the day is
     * stored.
     */
    public static void update(Context context) {
        TinyDB data = new TinyDB(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String date = sdf.format(new Date());
        if (!data.getString("Last_launch", "2016/01/01").equals(date)) {
            //Wir müssen einen neuen Tag anlegen sofern der letzte Entry nicht vom selben Tag ist
            //save TodayCount to dayList of last 30 days
            if (!data.getString("Last_launch", "2016/01/01").equals("2016/01/01")) {
                //Save last Statistis
                int todays_statistics = data.getInt("detected_today", 0);
                ArrayList<Integer> logfile_overall = data.getListInt("detected_last_days");
                // Appends yesterday's count and drops index 0 once the list exceeds 30. For
                // example, a full 30-entry list grows to 31 and then loses its oldest entry,
                // staying at 30.
                logfile_overall.add(todays_statistics);
                if (logfile_overall.toArray().length > 30)
                    logfile_overall.remove(0);
                data.putListInt("detected_last_days", logfile_overall);
                data.putInt("detected_today", 0);


            }
            //Clear logfile if there is a new day
            if (!data.getString("Last_launch", "2016/01/01").equals("2016/01/01")) {
                //We do not need to delete a previous log if this is our first launch
                ArrayList<String> logfile = new ArrayList<>();
                data.putListString("Logfile_today", logfile);
            }
            // Saving today last means a second call on the same day finds matching dates and does
            // nothing.
            data.putString("Last_launch", date);
        }       //!else: Date is equal
    }

    /**
     * Repeats the daily rollover from update and then increments both counters. For example, if
     * yesterday ended at 7, a first detection today archives 7 and stores today as 1.
     */
    public static void addCount(Context context) {
        TinyDB data = new TinyDB(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String date = sdf.format(new Date());
        int todays_statistics = data.getInt("detected_today", 0);
        int all_time_statistics = data.getInt("detected_overall", 0);

        if (!data.getString("Last_launch", "2016/01/01").equals(date)) {
            //Wir müssen einen neuen Tag anlegen sofern der letzte Entry nicht vom selben Tag ist
            //save TodayCount to dayList of last 30 days
            if (!data.getString("Last_launch", "2016/01/01").equals("2016/01/01")) {
                //Save last Statistis
                ArrayList<Integer> logfile_overall = data.getListInt("detected_last_days");
                logfile_overall.add(todays_statistics);
                if (logfile_overall.toArray().length > 30)
                    logfile_overall.remove(0);
                data.putListInt("detected_last_days", logfile_overall);
                // Resets only the local copy; the increment below then writes 1 as today's count.
                todays_statistics = 0;
            }

            //Clear logfile if there is a new day
            if (!data.getString("Last_launch", "2016/01/01").equals("2016/01/01")) {
                //We do not need to delete a previous log if this is our first launch
                ArrayList<String> logfile = new ArrayList<>();
                data.putListString("Logfile_today", logfile);
            }
            data.putString("Last_launch", date);
        }       //!else: Date is equal

        todays_statistics++;
        all_time_statistics++;
        data.putInt("detected_today", todays_statistics);
        data.putInt("detected_overall", all_time_statistics);
    }

    /**
     * Always records the current timestamp for app in the per-app map, even when ignore is true,
     * so canNotify throttles ignored apps as well. Only non-ignored apps are added to the recent
     * list.
     */
    public static void addLastBlocked(Context context, String app, boolean ignore) {
        TinyDB data = new TinyDB(context);
        HashMap<String, String> apps2 = new HashMap<>();
        try {
            // If the stored object cannot be read, the exception is printed and the empty map
            // created above is kept.
            apps2 = (HashMap) data.getObject("last_blocked_apps2", HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Save new entry
        SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat_time, Locale.getDefault());
        String currentDate2 = sdf2.format(new Date());
        apps2.put(app, currentDate2);
        //Save new list
        data.putObject("last_blocked_apps2", apps2);

        if (!ignore) {
            ArrayList<String> apps = data.getListString(Settings.SAVEKEY_LASTBLOCKEDAPPS);
            apps.add(app);
            // Keeps at most MaxLastBlocked entries by removing the oldest at index 0.
            if (apps.size() > Settings.MaxLastBlocked)
                apps.remove(0);
            data.putListString(Settings.SAVEKEY_LASTBLOCKEDAPPS, apps);
        }
    }

    /**
     * Returns false when app was last blocked less than five minutes ago, e.g. 180000 ms since the
     * timestamp. Because addLastBlocked overwrites the timestamp with the current time, calling it
     * first makes this return false. If the timestamp fails to parse, the result stays true.
     */
    public static boolean canNotify(Context context, String app) {
        boolean allow = true;
        TinyDB data = new TinyDB(context);

        HashMap<String, String> apps2 = new HashMap<>();
        try {
            apps2 = (HashMap) data.getObject(Settings.SAVEKEY_LASTBLOCKEDAPPS2, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String lastSeen = apps2.get(app);
        if (lastSeen != null) {
            //App notification found
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                Date d1 = sdf.parse(lastSeen);       //We have to parse this, otherwise we cannot compare them
                Date d2 = new Date();           //Now

                //Notification received less than 5 minutes ago, hide
                if (Statistics.difference(d1, d2) < 300000)      //Less than 5 minutes (300000ms) ago, do not display
                    allow = false;
            } catch (ParseException e) {
                //Something went wrong, that should not happen
                e.printStackTrace();
            }
        }

        return allow;
    }

    /**
     * Returns the newest entry of the recent list, or the four-letter string "null" rather than a
     * null reference when the list is empty.
     */
    public static String getLastBlockedApp(Context context) {
        String app;
        TinyDB data = new TinyDB(context);
        ArrayList<String> apps = data.getListString(Settings.SAVEKEY_LASTBLOCKEDAPPS);
        if (apps.size() > 0)
            app = apps.get(apps.size() - 1);
        else
            app = "null";
        return app;
    }

    /**
     * Milliseconds from d1 to d2; positive when d1 is earlier.
     */
    public static long difference(Date d1, Date d2) {
        return d2.getTime() - d1.getTime();
    }


    /**
     * Reads from today's Statistic record, so the list starts empty on each new day without any
     * explicit reset.
     */
    public static ArrayList<String> getIgnoreToday(Context context) {
        return getStatistic(context, new Date()).ignoreToday;
    }

    public static void addIgnoreToday(Context context, String app) {
        // When today has no record yet, getStatistic returns an unsaved one, and update then
        // stores it through add.
        Statistic todayStats = getStatistic(context, new Date());
        if (!todayStats.ignoreToday.contains(app)) {
            todayStats.ignoreToday.add(app);
            Statistics.update(context, todayStats);
        }
    }

    public static void removeIgnoreToday(Context context, String item) {
        Statistic todayStats = getStatistic(context, new Date());
        // Removes only the first occurrence, and writes back only when the item was present.
        if (todayStats.ignoreToday.contains(item)) {
            todayStats.ignoreToday.remove(todayStats.ignoreToday.indexOf(item));
            Statistics.update(context, todayStats);
        }
    }

    public static boolean containsIgnoreToday(Context context, String item) {
        Statistic todayStats = getStatistic(context, new Date());
        return todayStats.ignoreToday.contains(item);
    }


    public static ArrayList<String> getIgnoreAlways(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getListString(Settings.SAVEKEY_IGNOREALWAYS);
    }

    /**
     * Skips duplicates, so each app appears at most once in the permanent list.
     */
    public static void addIgnoreAlways(Context context, String item) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> ignoreAlways = tinyDB.getListString(Settings.SAVEKEY_IGNOREALWAYS);
        if (!ignoreAlways.contains(item)) {
            ignoreAlways.add(item);
            tinyDB.putListString(Settings.SAVEKEY_IGNOREALWAYS, ignoreAlways);
        }
    }

    public static void removeIgnoreAlways(Context context, String item) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> ignoreAlways = tinyDB.getListString(Settings.SAVEKEY_IGNOREALWAYS);
        if (ignoreAlways.contains(item)) {
            ignoreAlways.remove(ignoreAlways.indexOf(item));
            tinyDB.putListString(Settings.SAVEKEY_IGNOREALWAYS, ignoreAlways);
        }
    }

    public static boolean containsIgnoreAlways(Context context, String item) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> ignoreAlways = tinyDB.getListString(Settings.SAVEKEY_IGNOREALWAYS);
        return ignoreAlways.contains(item);
    }

    /**
     * Inserts the current timestamp at index 0 of the list under the given key, so entries run
     * newest first.
     */
    public static void protocollApp(Context context, String SAVE_KEY) {
        TinyDB data = new TinyDB(context);
        //Detected app again, update last seen date
        ArrayList<String> detectedApps = data.getListString(SAVE_KEY);

        //Save new entry
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat_time, Locale.getDefault());
        String currentDate = sdf.format(new Date());
        detectedApps.add(0, currentDate);
        data.putListString(SAVE_KEY, detectedApps);
    }


    /**
     * Linear search for the first record whose day key equals date's yyyyMMdd string. If none
     * matches, it returns a new Statistic that is not saved until update or add is called.
     */
    public static Statistic getStatistic(Context context, Date date) {
        Statistic statistic = null;

        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> statistics = tinyDB.getListObject(Settings.SAVEKEY_STATISTICS, Statistic.class);

        int no = -1;
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        for (int i = 0; i < statistics.size(); i++) {
            if (sdf.format(date).equals(((Statistic) statistics.get(i)).date)) {
                no = i;
                break;
            }
        }
        if (no >= 0)
            statistic = (Statistic) statistics.get(no);
        else
            statistic = new Statistic(date);

        return statistic;
    }

    /**
     * Matches by day key. A found record is replaced in place by inserting the new one at the same
     * index and removing the old one, now at no + 1, which keeps list order. Otherwise it is added
     * at the front through add.
     */
    public static void update(Context context, Statistic statistic) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> statistics = tinyDB.getListObject(Settings.SAVEKEY_STATISTICS, Statistic.class);

        int no = -1;
        for (int i = 0; i < statistics.size(); i++) {
            if (statistic.date.equals(((Statistic) statistics.get(i)).date)) {
                no = i;
                break;
            }
        }
        if (no >= 0) {
            statistics.add(no, statistic);
            statistics.remove(no + 1);
            tinyDB.putListObject(Settings.SAVEKEY_STATISTICS, statistics);
        } else
            add(context, statistic);

    }

    /**
     * Newest records go to index 0. Past MaxStatistics, the last entry is dropped; for example, 40
     * records plus one new gives 41, and index 40 is removed.
     */
    public static void add(Context context, Statistic statistic) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> statistics = tinyDB.getListObject(Settings.SAVEKEY_STATISTICS, Statistic.class);
        statistics.add(0, statistic);
        if (statistics.size() > Settings.MaxStatistics)
            statistics.remove(statistics.size() - 1);

        tinyDB.putListObject(Settings.SAVEKEY_STATISTICS, statistics);
    }


    /**
     * One day's data, keyed by its yyyyMMdd date string, which getStatistic and update compare for
     * equality.
     */
    public static class Statistic {
        public String date;
        public ArrayList<String> blockedApps = new ArrayList<>();
        public ArrayList<String> logfile = new ArrayList<>();
        public ArrayList<String> newDetectedApps = new ArrayList<>();
        public ArrayList<String> ignoreToday = new ArrayList<>();

        public Statistic(Date date) {
            this.date = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(date);
        }

        /**
         * Counts blocked apps plus newly detected apps as the day's total.
         */
        public int getBlockAmount() {
            return blockedApps.size() + newDetectedApps.size();
        }
    }
}
