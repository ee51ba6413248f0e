/*
 * Screen and static helpers for the app's notification log. notificate posts a notification about
 * a package unless notifications are off or the package is ignored, then appends a record to the
 * "Notifications" list in TinyDB and drops the oldest record once the list is over
 * Settings.MaxLatestNotifications. The screen reads that list once in setup, and SearchApps copies
 * it newest first into a new adapter; pull-to-refresh and clearing run SearchApps again. Without
 * pro or packet 2 the screen shows only an upsell and never loads the list. Other static helpers
 * post plain notifications and start or refresh RunningService.
 */
package com.renneza.mglibrary;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class NotificationCenter extends MyApplication {

    /**
     * Broadcast actions of the two buttons on a notificate notification; each intent carries the
     * "ID" and "Package" extras.
     */
    public static final String INGNORE_ALWAYS = "com.android.mglibrary.ignore_always";
    public static final String INGNORE_TODAY  = "com.android.mglibrary.ignore_today";

    private TextView         notification_overlay;
    private ListView         listView;
    private SwipeRefreshLayout pullToRefresh;
    private ImageView        b_clear_not;

    private boolean justLongClick = false;
    private boolean slectionMode  = false;

    /**
     * Read from TinyDB in setup as generic objects that hold NotificationStruct records; clearing
     * empties it in place.
     */
    private ArrayList<Object>                 allNotifications;

    /**
     * One logged notification; timeStamp is text made with the R.string.timestamp_format pattern,
     * and getView splits it at spaces.
     */
    public static class NotificationStruct {
        private String title;
        private String contentText;
        private String timeStamp;

        public NotificationStruct(String title, String contentText, String timeStamp) {
            this.title = title;
            this.contentText = contentText;
            this.timeStamp = timeStamp;
        }

        public String getTitle() {
            return title;
        }

        public String getContentText() {
            return contentText;
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup looks up views from this layout, so it must run after setContentView.
        setContentView(R.layout.layout_notification_center);

        setup();

        findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setup() {
        listView = (ListView) findViewById(R.id.listView);
        notification_overlay = (TextView) findViewById(R.id.notification_overlay);
        TextView get_pro = (TextView) findViewById(R.id.get_pro);
        b_clear_not = (ImageView) findViewById(R.id.b_clear_not);
        // Read only here; SearchApps works from this in-memory list, so records stored after this
        // call do not appear until the screen is created again.
        allNotifications = tinyDB.getListObject("Notifications", NotificationStruct.class);
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.colorAccent);

        // Locked path: the clear button is hidden, the overlay says the feature is pro only, and
        // the purchase dialog opens right away.
        if (!isPro(this) && !boughtPacket2(this)) {
            b_clear_not.setVisibility(View.GONE);
            b_clear_not.setClickable(false);
            notification_overlay.setText(getResources().getString(R.string.only_pro));
            openProDialog(this, R.drawable.ic_pro_nc);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // There is nothing to reload while locked, so a swipe only stops the spinner.
                    pullToRefresh.setRefreshing(false);
                }
            });

            get_pro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(NotificationCenter.this, InApp.class));
                }
            });
        } else {
            get_pro.setVisibility(View.GONE);
            // The first load shows the progress dialog; later swipes at 291 rely on the swipe
            // spinner instead.
            startSearch(true);
            popupMenu();
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startSearch(false);
                }
            });
        }
    }

    /**
     * A confirmed clear empties both the stored list and the in-memory one, then reloads, so the
     * overlay shows for the empty list.
     */
    private void clearNotificationDialog() {
        new AlertDialog.Builder(NotificationCenter.this)
                .setMessage(R.string.clear_logfile)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tinyDB.putListObject("Notifications", new ArrayList<>());
                        allNotifications.clear();
                        startSearch(true);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }


    /**
     * Adapter over a list that is already in display order; it neither copies nor sorts it.
     */
    public class MyNotificationListView extends BaseAdapter implements ListAdapter {
        private ArrayList<NotificationStruct> notificationStruct = new ArrayList<>();
        private Context context;

        public MyNotificationListView(Context context, ArrayList<NotificationStruct> notificationStruct) {
            this.notificationStruct = notificationStruct;
            this.context = context;
        }

        @Override
        public int getCount() {
            return notificationStruct.size();
        }

        @Override
        public NotificationStruct getItem(int position) {
            return notificationStruct.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when one is offered; only new rows are inflated.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.adapter_notification, null);
            }

            TextView tv_name = (TextView) view.findViewById(R.id.tf_titel);
            TextView tv_subtitel = (TextView) view.findViewById(R.id.tf_subtitel);
            TextView timeStamp = (TextView) view.findViewById(R.id.timestamp);
            ImageView symbol = (ImageView) view.findViewById(R.id.symbol);
            // Shows the first two space-separated parts on separate lines, e.g. "x y" becomes "x"
            // above "y". A timestamp with no space throws at time[1], and a null one throws at
            // split; in both cases the cell is left empty.
            try {
                String[] time = (notificationStruct.get(position).getTimeStamp().split(" "));
                timeStamp.setText((time[0] + "\n" + time[1]));
            } catch (Exception e) {
                timeStamp.setText("");
                e.printStackTrace();
            }
            tv_name.setText(notificationStruct.get(position).getTitle());
            tv_subtitel.setText(notificationStruct.get(position).getContentText());
            symbol.setImageResource(R.mipmap.ic_notification_deep_detective);

            return view;
        }
    }

    /**
     * Builds the display list off the UI thread and sets it as a new adapter on the UI thread;
     * showDialog chooses between a blocking progress dialog and the swipe spinner.
     */
    private class SearchApps extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog dialog = new ProgressDialog(NotificationCenter.this);
        private boolean showDialog = false;
        private final ArrayList<NotificationStruct> notificationStruct = new ArrayList<>();

        public SearchApps(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.loading_notifications));
            dialog.setCanceledOnTouchOutside(false);
            // Cancelling the progress dialog, e.g. with Back, closes the whole screen.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            if (showDialog)
                dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The list was read as Object, so it is cast through Object to reach the record
            // fields; each record is copied into a new struct.
            for (NotificationStruct stored : (ArrayList<NotificationStruct>) (Object) allNotifications) {
                notificationStruct.add(new NotificationStruct(stored.title, stored.contentText, stored.timeStamp));
            }
            // notificate appends records, so they are stored oldest first; reversing puts the
            // newest on top.
            Collections.reverse(notificationStruct);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listView.setAdapter(new MyNotificationListView(NotificationCenter.this, notificationStruct));
            // The overlay shows only when there is nothing to list.
            notification_overlay.setVisibility(notificationStruct.size() == 0 ? View.VISIBLE : View.GONE);
            pullToRefresh.setRefreshing(false);
            // The dialog is open only when showDialog was true.
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Does nothing when the notification service is not available.
     */
    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(notifyId);
    }

    /**
     * This is the channel ID suffix. The builder and the channel in notificate both use it, so on
     * Android 8+ notifications are posted to the channel that was created.
     */
    private static final String defaultNotification = " DD";

    /**
     * This method sends a Deep Detective notification to the systems bar.
     *
     * @param context     the context to perform this action
     * @param contentText the text, that should be displayed (contentTitle => "Deep Detective™")
     * @param Package     the package the notification is about
     */
    public static void notificate(final Context context, String contentText, String Package) {

        TinyDB tinydb = new TinyDB(context);
        // Built from the localized pattern at call time; it is used only in the stored record.
        String timestamp = new SimpleDateFormat(context.getApplicationContext().getResources().getString(R.string.timestamp_format), Locale.getDefault()).format(new Date());

        boolean shouldNotificate = true;

        // Two gates: the global switch, which is on by default, and the package's ignore-always or
        // ignore-today entry in Statistics.
        if (!(tinydb.getBoolean("enable_notification", true)))
            shouldNotificate = false;
        else if (Statistics.containsIgnoreAlways(context, Package) || Statistics.containsIgnoreToday(context, Package))
            shouldNotificate = false;

        if (shouldNotificate) {
            // The same package gives the same ID, so a new notification about it replaces the
            // previous one.
            int notify_id = uniqueID(Package);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, NotificationCenter.class);
            // Request code 0 and no flags, so every call gets the same PendingIntent, which opens
            // this screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, context.getPackageName() + defaultNotification)
                            .setSmallIcon(R.mipmap.ic_notification_deep_detective)
                            .setContentTitle("Deep Detective™")
                            .setContentText(contentText)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true);

            // Channels exist only from Android 8; creating a channel whose ID already exists keeps
            // its first settings, so repeating this on every call changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(context.getPackageName() + defaultNotification, "Deep Detective", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // The ignore buttons are added only with the upgrade or packet 2.
            if (boughtUpgrade(context) || boughtPacket2(context)) {
                // ---------------------------------------
                Bundle extras = new Bundle();
                extras.putInt("ID", notify_id);
                extras.putString("Package", Package);

                final Intent ignore_today = new Intent(INGNORE_TODAY);
                final Intent ignore_always = new Intent(INGNORE_ALWAYS);
                ignore_today.putExtras(extras);
                ignore_always.putExtras(extras);

                // Both use request code notify_id but differ in action, so they stay two separate
                // PendingIntents; FLAG_UPDATE_CURRENT replaces their extras when an ID is reused.
                PendingIntent ignore_today_pending = PendingIntent.getBroadcast(context, notify_id, ignore_today, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent ignore_always_pending = PendingIntent.getBroadcast(context, notify_id, ignore_always, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.addAction(new NotificationCompat.Action(0, context.getResources().getString(R.string.ignore_today), ignore_today_pending));
                mBuilder.addAction(new NotificationCompat.Action(0, context.getResources().getString(R.string.ignore_always), ignore_always_pending));
                // ---------------------------------------
            }
            // Sound is on unless the setting was turned off, as resetPacket2 does.
            if (tinydb.getBoolean("enable_sound", true))
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            notificationManager.notify(notify_id, mBuilder.build());
            NotificationStruct notificationStruct = new NotificationStruct("Deep Detective™", contentText, timestamp);

            ArrayList<Object> listObject = tinydb.getListObject("Notifications", NotificationStruct.class);
            listObject.add(notificationStruct);
            // Adds at the end and removes one record from the front, so a full list loses its
            // oldest record; e.g. with a limit of 50 the 51st record pushes out the first.
            if (listObject.toArray().length > Settings.MaxLatestNotifications)
                listObject.remove(0);
            tinydb.putListObject("Notifications", listObject);
        }
    }

    /**
     * This method sends a simple notification to the systems bar.
     *
     * @param context     the context to perform this action
     * @param title       the string resource of the title
     * @param contentText the string resource of the text, that should be displayed
     */
    public static void simpleNotification(final Context context, int title, int contentText) {

        // title and contentText are string resource IDs; the notification opens Main and uses the
        // same channel as the text overload below.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, Main.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, context.getPackageName() + default_simpleNotification)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getResources().getString(title))
                        .setContentText(context.getResources().getString(contentText))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + default_simpleNotification, "Notifications", android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The contentText resource ID doubles as the notification ID, so posting the same text
        // again replaces the earlier notification.
        notificationManager.notify(contentText, mBuilder.build());
    }

    /**
     * Channel ID suffix after the package name, shared by both simpleNotification overloads and
     * separate from notificate's channel.
     */
    private static final String default_simpleNotification = " Notifications";

    public static void simpleNotification(final Context context, String title, String contentText) {

        // Same as the resource overload, but with literal texts.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, Main.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, context.getPackageName() + default_simpleNotification)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + default_simpleNotification, "Notifications", android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The ID is derived from the text, so identical texts replace each other.
        notificationManager.notify(uniqueID(contentText), mBuilder.build());
    }

    /**
     * Sums the signed bytes of the string in the platform charset, e.g. "ab" gives 97 + 98 = 195,
     * so strings with the same byte sum, such as "ab" and "ba", share an ID. A sum of zero is
     * replaced by the current time in milliseconds cut to int.
     */
    private static int uniqueID(String Package) {
        byte[] bytes = Package.getBytes();
        int ID = 0;
        for (byte aByte : bytes)
            ID += aByte;
        if (ID == 0)
            ID = (int) System.currentTimeMillis();
        return ID;
    }

    /**
     * The menu is anchored to the clear button, which opens it; item 0 opens the ignored-apps list
     * and item 1 the clear dialog, so reordering the menu resource changes these actions.
     */
    private void popupMenu() {
        final PopupMenu pum = new PopupMenu(this, b_clear_not);
        pum.inflate(R.menu.notification_menu);
        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == pum.getMenu().getItem(0))
                    startActivity(new Intent(NotificationCenter.this, Ignored.class));
                else if (item == pum.getMenu().getItem(1))
                    clearNotificationDialog();
                // Returns false after handling; nothing else here acts on the click.
                return false;
            }
        });
        b_clear_not.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pum.show();
            }
        });
    }

    /**
     * Each call needs a new task, because an AsyncTask instance can run only once.
     */
    private void startSearch(boolean hasDialog) {
        new SearchApps(hasDialog).execute();
    }

    /**
     * If the service is running it is told to refresh through a local broadcast; otherwise it is
     * started. startService throws IllegalStateException when the app may not start services, as
     * from the background on Android 8 and later; that is caught and printed.
     */
    public static void updateWidget(Context context) {
        try {
            if (isMyServiceRunning(context, RunningService.class))
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renneza.mglibrary.update.runningservice"));
            else
                context.startService(new Intent(context, RunningService.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts RunningService only when it is not listed as running; unlike updateWidget, it sends
     * no refresh broadcast and catches nothing.
     */
    public static void checkIfWidgetIsRunning(Context context) {
        if (!isMyServiceRunning(context, RunningService.class))
            context.startService(new Intent(context, RunningService.class));
    }

}
