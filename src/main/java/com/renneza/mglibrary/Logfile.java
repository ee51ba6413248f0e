/*
 * Keeps a rolling log of at most 20 timestamped lines under "Logfile_today" in TinyDB, and copies
 * each accepted line into today's Statistics record. write drops a message that the last entry
 * already contains when that entry was stamped within two minutes. clearToday empties the rolling
 * log after confirmation. extract writes the list stored under "Logfile", not "Logfile_today",
 * into a text file in the app's own directory, and reports the outcome through LogFileStruct.
 */
package com.renneza.mglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Logfile {

    public static void write(Context c, final String s) {
        final TinyDB tinydb = new TinyDB(c.getApplicationContext());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        String time = formatter.format(now);

        // Skip an entry that repeats the last one within two minutes
        boolean could_log = true;
        ArrayList<String> items = tinydb.getListString("Logfile_today");
        try {
            // With an empty list the index is -1; the surrounding try is there for that case.
            String last_entry = items.get(items.size() - 1).toLowerCase();
            // The repeat test is a case-insensitive substring match. A new "enabled" counts as a
            // repeat of a last entry ending in "deep detective enabled".
            if (last_entry.contains(s.toLowerCase())) {
                // Entries are built as time + " " + message, so the first two tokens are the date
                // and the clock time.
                String[] splitted = last_entry.split(" ");
                // The default sits just above the window, so if the timestamp cannot be parsed the
                // message is still logged.
                long difference = 120001;
                try {
                    Date then = formatter.parse(splitted[0] + " " + splitted[1]);
                    difference = timeDifference(then, now);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // 120000 ms is two minutes. A repeat 90 s later (90000) is dropped, while one 3
                // minutes later (180000) is logged.
                if (difference <= 120000)
                    could_log = false;
            }
        } catch (ArrayIndexOutOfBoundsException ignore) {
        }

        if (could_log) {
            items.add(time + " " + s);
            // The cap is applied after adding, so the 21st entry pushes out the oldest one at
            // index 0.
            if (items.size() > 20) {
                items.remove(0);
            }
            tinydb.putListString("Logfile_today", items);

            // The statistics copy keeps only the clock time, because the record is already looked
            // up by today's date. Inserting at index 0 keeps that list newest first.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String d = simpleDateFormat.format(new Date());
            Statistics.Statistic statistic = Statistics.getStatistic(c, new Date());
            statistic.logfile.add(0, d + " " + s);
            Statistics.update(c, statistic);
        }
    }

    /**
     * Positive when endDate is later than startDate, in milliseconds.
     */
    private static long timeDifference(Date startDate, Date endDate) {
        return endDate.getTime() - startDate.getTime();
    }

    public static void clearToday(final Context c, final TextView anchor) {
        new AlertDialog.Builder(c)
                .setMessage(c.getResources().getString(R.string.clear_logfile))
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only on the positive button. It empties the stored list and the
                        // TextView showing it.
                        new TinyDB(c.getApplicationContext()).putListString("Logfile_today", new ArrayList<String>());
                        anchor.setText("");
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Result of extract: file is null whenever success is false.
     */
    public static class LogFileStruct {
        private boolean success;
        private File file;

        public LogFileStruct(boolean success, File file) {
            this.success = success;
            this.file = file;
        }

        public boolean getSuccess() {
            return success;
        }

        public File getFile() {
            return file;
        }
    }

    public static LogFileStruct extract(Context c) {
        TinyDB tinydb = new TinyDB(c.getApplicationContext());
        try {
            // The file name carries a timestamp down to the second, so two exports in different
            // seconds do not collide.
            DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            ArrayList<String> items = tinydb.getListString("Logfile");
            // Lines are written in the reverse of their stored order.
            Collections.reverse(items);

            File logfile = new File(Storage.getOwnDir(c), "LogFile " + dateFormat.format(Calendar.getInstance().getTime()) + ".txt");

            // try-with-resources closes the writer even if a write fails. Any IOException reaches
            // the catch below and yields (false, null).
            try (FileWriter fileWriter = new FileWriter(logfile)) {
                for (String s : items)
                    fileWriter.write(s + '\n');
                fileWriter.flush();
            }

            return new LogFileStruct(true, logfile);
        } catch (IOException e) {
            e.printStackTrace();

            return new LogFileStruct(false, null);
        }
    }

}
