package com.renneza.guardproject;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renneza.guardproject.activity.FirstWizard;
import com.renneza.guardproject.widget.HomeScreenWidget;
import com.renneza.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would: Android is Robolectric here. Launches FirstWizard, does the
 * steps given (view id names to tap, "id:n" for the n-th row shown in a list
 * ("id:n:id2" for a view in it), "id=text" to type in a field, "back", "alarms",
 * "wait" to let a second pass, "id+" to move a slider a step, "allow" for the admin,
 * usage access or permissions asked, "uninstall" for the device's uninstaller to remove the app
 * asked, "launch" to open the app again from its icon, "foreground PACKAGE" for an app that comes
 * to the foreground, "install FILE" for the apps of a package list, "widget" to place the home-screen
 * widget and tap it, "screenoff", "screenon", "restart" for the device), then prints what the
 * screen shows and writes a PNG of it. Properties: edition (microphone|camera), steps
 * (comma-separated), device (a package list: package, label, installer, permissions
 * comma-separated, flags comma-separated ("system", "camera" for the device's camera app,
 * "launcher" for its home screen); tab-separated), screen (the PNG file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.class, Host.DevicePolicy.class}, qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the device shows outside the app while the app's top activity waits stopped. */
    private Intent outside;
    private int widgetId;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean camera = "camera".equals(System.getProperty("edition", "microphone"));
        if (camera != app.getPackageName().contains("camera")) return;

        ApiServer server = new ApiServer(new File("stubs/server/signatures.tsv"), new File(app.getCacheDir(), "feedback.txt"));
        String base = "http://127.0.0.1:" + server.start(0);
        System.setProperty("deepdetective.signature.url", base + "/signature");
        System.setProperty("guardproject.feedback.url", base + "/feedback");
        try {
            installDevice(app, System.getProperty("device", ""), false);
            usageAccess(app, AppOpsManager.MODE_DEFAULT);
            stack.add(Robolectric.buildActivity(FirstWizard.class).setup());
            settle(app);
            for (String step : System.getProperty("steps", "").split(",")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("> " + step);
                if (step.equals("back") && outside != null) backToApp(null);
                else if (step.equals("back")) top().onBackPressed();
                else if (step.equals("alarms")) Host.deliverAlarms();
                else if (step.equals("wait")) waitSecond();
                else if (step.equals("allow")) allow(app);
                else if (step.equals("uninstall")) uninstall(app);
                else if (step.equals("launch")) stack.add(Robolectric.buildActivity(FirstWizard.class).setup());
                else if (step.startsWith("foreground ")) foreground(app, step.substring(11).trim());
                else if (step.startsWith("install ")) installDevice(app, step.substring(8).trim(), true);
                else if (step.equals("widget")) widget(app);
                else if (step.equals("screenoff") || step.equals("screenon")) screen(app, step.equals("screenon"));
                else if (step.equals("restart")) restart(app);
                else if (step.contains("=")) type(app, step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
                else tap(app, step);
                settle(app);
            }
            show(app);
            for (String[] feedback : server.getFeedback()) System.out.println("[server] feedback: " + feedback[0] + ": " + feedback[1]);
        } finally {
            server.stop();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Installs the apps of a package list; after the start, as the device does, with PACKAGE_ADDED.
     */
    private void installDevice(Context context, String file, boolean announce) throws Exception {
        if (file.isEmpty()) return;
        for (String line : Files.readAllLines(new File(file).toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] field = line.split("\t", -1);
            PackageInfo info = new PackageInfo();
            info.packageName = field[0];
            info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
            info.requestedPermissions = field.length > 3 && !field[3].isEmpty() ? field[3].split(",") : null;
            // the device reports each listed permission as granted
            if (info.requestedPermissions != null) {
                info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
                Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
            }
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = field[0];
            info.applicationInfo.nonLocalizedLabel = field[1];
            info.applicationInfo.publicSourceDir = File.createTempFile(field[0], ".apk").getPath();
            List<String> flags = Arrays.asList(field.length > 4 ? field[4].split(",") : new String[0]);
            if (flags.contains("system")) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(context.getPackageManager()).installPackage(info);
            context.getPackageManager().setInstallerPackageName(field[0], field[2].isEmpty() ? null : field[2]);
            if (flags.contains("camera")) handles(context, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), field[0]);
            if (flags.contains("launcher")) handles(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), field[0]);
            if (announce) {
                System.out.println("[host] installs " + field[0]);
                context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + field[0])));
            }
        }
    }

    private static void handles(Context context, Intent intent, String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
    }

    /**
     * Lets the main thread run, opens the activities that the app started and closes the finished
     * ones, as the device's activity manager would.
     */
    private void settle(Application app) throws InterruptedException {
        for (int round = 0; round < 50; round++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("[host] opens outside the app: " + next);
                    if (outside == null && !stack.isEmpty() && !top().isFinishing()) {
                        stack.get(stack.size() - 1).pause();
                        // the permission dialog lets the app show behind it
                        if (!isPermissionDialog(next)) stack.get(stack.size() - 1).stop();
                    }
                    outside = next;
                    continue;
                }
                try {
                    Class<? extends Activity> activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
                    stack.add(Robolectric.buildActivity(activityClass, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            boolean closed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                    closed = true;
                }
            }
            if (closed && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            if (!closed && round > 5) break;
        }
    }

    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * The device's uninstaller, asked by the screen, removes the app and answers OK.
     */
    private void uninstall(Application app) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(top()).getNextStartedActivityForResult();
        String packageName = asked.intent.getData().getSchemeSpecificPart();
        shadowOf(app.getPackageManager()).deletePackage(packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
        backToApp(() -> shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK, null));
    }

    /**
     * The user leaves the screen outside the app: the app's top activity comes back, with the
     * result of the screen that it asked for one.
     */
    private void backToApp(Runnable result) {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        Intent away = outside;
        if (away != null && !isPermissionDialog(away)) controller.restart();
        outside = null;
        if (result != null) result.run();
        if (away != null) controller.resume();
    }

    private static boolean isPermissionDialog(Intent intent) {
        return "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction());
    }

    /**
     * The user allows what the screen asked for last: the device admin or usage access on the
     * system's screen, or the permissions.
     */
    private void allow(Application app) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(top()).peekNextStartedActivityForResult();
        if (asked != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(asked.intent.getAction())) {
            shadowOf(top()).getNextStartedActivityForResult();
            ComponentName admin = asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
            backToApp(() -> shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK, null));
            return;
        }
        if (outside != null && android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(outside.getAction())) {
            usageAccess(app, AppOpsManager.MODE_ALLOWED);
            backToApp(null);
            return;
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("the app asked for nothing to allow");
        shadowOf(app).grantPermissions(request.requestedPermissions);
        backToApp(() -> top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]));
    }

    /** Usage access of the app, which a new install has not (MODE_DEFAULT) until the user allows it. */
    private static void usageAccess(Application app, int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Lets a second pass, drawing the screen (if the app shows one) each frame as a device does (a
     * drawer slides while drawn).
     */
    private void waitSecond() {
        View root = stack.isEmpty() ? null : window();
        Canvas canvas = root == null ? null : new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (root != null) root.draw(canvas);
        }
    }

    /**
     * The device reports the app as the foreground app, and a second passes.
     */
    private void foreground(Application app, String packageName) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * The launcher places the app's widget on the home screen (once), and the user taps it.
     */
    private void widget(Application app) throws InterruptedException {
        ComponentName provider = new ComponentName(app, HomeScreenWidget.class);
        if (widgetId == 0) {
            widgetId = 1;
            shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
            settle(app);
            System.out.println("[widget] placed: " + widgetState(app));
        }
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.update).performClick();
    }

    private String widgetState(Application app) {
        View image = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.update);
        return app.getResources().getResourceEntryName(ReflectionHelpers.<Integer>getField(image, "mResource"));
    }

    /**
     * The screen goes off, and locks; or it goes on, and the user unlocks it.
     */
    private void screen(Application app, boolean on) throws InterruptedException {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        if (!on) {
            shadowOf(keyguard).setKeyguardLocked(true);
            shadowOf(keyguard).setinRestrictedInputMode(true);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            return;
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(app);
        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf(keyguard).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    }

    /**
     * The device restarts: the app's process ends (its activities and services get no more calls,
     * its receivers registered in code and its queued work are gone), its alarms and notifications
     * are gone, and BOOT_COMPLETED is sent. What the process holds in static fields and its
     * Application stay under Robolectric.
     */
    private void restart(Application app) throws Exception {
        stack.clear();
        outside = null;
        Host.killServices();
        List<String> declared = new ArrayList<>();
        for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers)
            declared.add(receiver.name);
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (!declared.contains(wrapper.broadcastReceiver.getClass().getName())) app.unregisterReceiver(wrapper.broadcastReceiver);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((org.robolectric.shadows.ShadowPausedMessageQueue) org.robolectric.shadow.api.Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms())) {
            if (alarm.operation != null) alarmManager.cancel(alarm.operation);
            else alarmManager.cancel(alarm.onAlarmListener);
        }
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        System.out.println("[host] the device restarts");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private View find(Application app, String idName) {
        int id = app.getResources().getIdentifier(idName, "id", "com.renneza.guardproject");
        View view = id == 0 ? null : window().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
        return view;
    }

    /** The user types the text into the field. */
    private void type(Application app, String idName, String text) {
        View view = find(app, idName);
        if (!(view instanceof EditText)) throw new IllegalArgumentException(idName + " is no text field");
        view.requestFocus();
        ((EditText) view).setText(text);
    }

    private void tap(Application app, String step) {
        View view = find(app, step.split("[:+]")[0]);
        if (step.contains(":")) view = ((ViewGroup) view).getChildAt(Integer.parseInt(step.split(":")[1]));
        if (step.split(":").length > 2) view = view.findViewById(app.getResources().getIdentifier(step.split(":")[2], "id", "com.renneza.guardproject"));
        // A row of a list view (e.g. a dialog's list) is tapped through its list, as a touch does.
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
        } else if (step.endsWith("+")) {
            // "id+" moves a slider one step on, as the user's key or drag does.
            view.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        } else view.performClick();
    }

    private void show(Application app) throws Exception {
        if (ShadowToast.getLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (widgetId != 0) System.out.println("[widget] " + widgetState(app));
        System.out.println("[device] microphone held by the app: " + Host.microphoneHeld()
                + "; camera disabled: " + ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null));
        if (stack.isEmpty()) {
            System.out.println("[host] the app has closed");
            return;
        }
        System.out.println("Screen: " + (outside != null ? "outside the app, over " : "") + top().getClass().getSimpleName());
        View root = window();
        printTexts(root);
        File file = new File(System.getProperty("screen", "target/screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screen written to " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText() + idOf(view));
        else if (view.isClickable() && view.getId() > 0) System.out.println("  (button)" + idOf(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static String idOf(View view) {
        try {
            return view.getId() > 0 ? "  [" + view.getResources().getResourceEntryName(view.getId()) + "]" : "";
        } catch (Exception e) {
            return "";
        }
    }
}
