package com.renneza.guardproject;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioRecord;
import android.os.Looper;

import com.renneza.stubs.store.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, for the start and the tests (use it with
 * {@code @Config(shadows = Host.class)}): a start or bind of one of the app's services creates
 * it, as Android does, and a bind gets its binder; the store's billing bind gets the store
 * stand-in; alarms are delivered on request. The activity manager reports the services that run.
 * {@link DevicePolicy}, for the start, tells the admin receiver that it was removed.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Host extends ShadowContextImpl {
    /** The device's store; a test may replace it. */
    public static StoreBillingService store = new StoreBillingService();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> create(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null || controller.get().getApplication() != app) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(component.getClassName(), controller);
            reportRunning(app);
        }
        return controller;
    }

    private static void reportRunning(Application app) {
        ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Map.Entry<String, ServiceController<? extends Service>> service : services.entrySet()) {
            if (service.getValue().get().getApplication() != app) continue;
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service.getKey());
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Forgets the services of the app, as the end of its process does (no onDestroy).
     */
    public static void killServices() {
        services.clear();
        reportRunning(RuntimeEnvironment.getApplication());
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ServiceController<? extends Service> controller = create(intent);
        if (controller != null) controller.withIntent(intent).startCommand(0, 1);
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        if ("com.android.vending".equals(intent.getPackage())) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
        } else {
            ServiceController<? extends Service> controller = create(intent);
            if (controller != null)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }

    /**
     * Whether the app's service holds the microphone, as the device's microphone indicator shows.
     */
    public static boolean microphoneHeld() {
        Service service = service(WidgetNotification.class);
        Object recorder = service == null ? null : ReflectionHelpers.getField(service, "recorder");
        AudioRecord audioRecord = recorder == null ? null : ReflectionHelpers.getField(recorder, "aRecorder");
        return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Sends every alarm that is set, as if its time had come.
     */
    public static void deliverAlarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The device policy manager that, as Android does, drops the policies of the admin that the
     * app removes and sends DEVICE_ADMIN_DISABLED to its receiver.
     */
    @Implements(DevicePolicyManager.class)
    public static class DevicePolicy extends ShadowDevicePolicyManager {
        @Implementation
        @Override
        protected void removeActiveAdmin(ComponentName admin) {
            if (isAdminActive(admin)) setCameraDisabled(admin, false);
            super.removeActiveAdmin(admin);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        }
    }
}
