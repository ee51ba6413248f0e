package com.renneza.guardproject;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renneza.guardproject.activity.FirstWizard;
import com.renneza.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would: Android is Robolectric here. Launches FirstWizard, does the
 * steps given (view id names to tap, "id:n" for the n-th row shown in a list
 * ("id:n:id2" for a view in it), "back", "alarms",
 * "wait" to let a second pass, "id+" to move a slider a step, "allow" for the admin or permissions asked,
 * "uninstall" for the device's uninstaller to remove the app asked,
 * "launch" to open the app again from its icon), then prints what the screen shows and
 * writes a PNG of it. Properties: edition (microphone|camera), steps (comma-separated), device (a
 * package list: package, label, installer, permissions comma-separated, "system"; tab-separated),
 * screen (the PNG file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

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
            installDevice(app, System.getProperty("device", ""));
            stack.add(Robolectric.buildActivity(FirstWizard.class).setup());
            settle(app);
            for (String step : System.getProperty("steps", "").split(",")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("> " + step);
                if (step.equals("back")) top().onBackPressed();
                else if (step.equals("alarms")) Host.deliverAlarms();
                else if (step.equals("wait")) waitSecond();
                else if (step.equals("allow")) allow(app);
                else if (step.equals("uninstall")) uninstall(app);
                else if (step.equals("launch")) stack.add(Robolectric.buildActivity(FirstWizard.class).setup());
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

    private void installDevice(Context context, String file) throws Exception {
        if (file.isEmpty()) return;
        for (String line : Files.readAllLines(new File(file).toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] field = line.split("\t", -1);
            PackageInfo info = new PackageInfo();
            info.packageName = field[0];
            info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
            info.requestedPermissions = field.length > 3 && !field[3].isEmpty() ? field[3].split(",") : null;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = field[0];
            info.applicationInfo.nonLocalizedLabel = field[1];
            info.applicationInfo.publicSourceDir = File.createTempFile(field[0], ".apk").getPath();
            if (field.length > 4 && field[4].equals("system")) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(context.getPackageManager()).installPackage(info);
            context.getPackageManager().setInstallerPackageName(field[0], field[2].isEmpty() ? null : field[2]);
        }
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
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:" + packageName)));
        shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /**
     * The user allows what the screen asked for last: the device admin on the system's screen, or
     * the permissions.
     */
    private void allow(Application app) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(top()).peekNextStartedActivityForResult();
        if (asked != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(asked.intent.getAction())) {
            shadowOf(top()).getNextStartedActivityForResult();
            ComponentName admin = asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
            shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK, null);
            return;
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    /**
     * Lets a second pass, drawing the screen each frame as a device does (a drawer slides while drawn).
     */
    private void waitSecond() {
        View root = window();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    private void tap(Application app, String step) {
        String idName = step.split("[:+]")[0];
        int id = app.getResources().getIdentifier(idName, "id", "com.renneza.guardproject");
        View view = id == 0 ? null : window().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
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
        if (stack.isEmpty()) {
            System.out.println("[host] the app has closed");
            return;
        }
        System.out.println("Screen: " + top().getClass().getSimpleName());
        View root = window();
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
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
