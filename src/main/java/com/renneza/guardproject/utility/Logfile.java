/*
 * Adds a text entry at the front of the Statistics record for the current date, then stores that
 * record again.
 */
package com.renneza.guardproject.utility;

import android.content.Context;

import java.util.Date;

public class Logfile {
    public static void write(Context mContext, String text) {
        Statistics.Statistic statistic = Statistics.get(mContext, new Date());
        statistic.logfile.add(0,
                new Statistics.Logfile(text));
        Statistics.update(mContext, statistic);
    }
}
