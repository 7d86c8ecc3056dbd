/*
 * Runs an app-supplied ServiceCallback, either once through Service or on a repeating inexact
 * alarm that broadcasts to Receiver. It is one process-wide singleton. Profile calls start() after
 * its startup when isDue(), isRunning() and a callback allow it. run() stops the alarm and the
 * service, records the run time in the "core" shared preferences, and calls the callback. The
 * callback runs on the caller's thread or in a background ApiRequest. isDue() compares that stored
 * time with the interval. The static flags CoreConfig.serviceRan and CoreConfig.alarmScheduled
 * carry state between these calls and Profile.
 */
package core.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import core.ApiRequest;
import core.CoreConfig;
import core.CoreException;
import core.service.Receiver;
import core.service.Service;

public class ServiceScheduler {

    private ServiceCallback listener;
    private int delay;
    private Interval interval;
    private boolean bootEnabled;
    private boolean running;
    private boolean debugLogging;
    private boolean synchronous;

    private static ServiceScheduler instance;

    /**
     * Defaults: a 5000 ms start delay, no interval (a one-off service), boot disabled,
     * asynchronous callback, and enabled.
     */
    private ServiceScheduler() {
        setDelay(5000);
        setInterval(null);
        setDebugLogging(false);
        setBootEnabled(false);
        setSynchronous(false);
        setRunning(true);
    }

    public static ServiceScheduler getInstance() {
        if (instance == null) { instance = new ServiceScheduler(); }
        return instance;
    }

    private boolean hasPermission(String permission) {
        // Checks the permission through the calling or own process, so declaring it in the app's
        // manifest is enough.
        int res = CoreConfig.context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    public ServiceCallback getListener() {
        return listener;
    }

    public ServiceScheduler setListener(ServiceCallback value) {
        this.listener = value;
        return this;
    }

    public Interval getInterval() {
        return interval;
    }

    public ServiceScheduler setInterval(Interval value) {
        this.interval = value;
        return this;
    }

    /**
     * Requires a callback first. A non-null interval registers a repeating alarm, which also marks
     * CoreConfig.alarmScheduled.
     */
    public ServiceScheduler start() {
        if (getListener() == null) { throw new CoreException("evento setOnStartListener precisa ser definido antes"); }
        if (getInterval() == null) {
            // With no interval the service is started once and no alarm is registered.
            CoreConfig.context.startService(new Intent(CoreConfig.context, Service.class));
        } else {
            scheduleAlarm();
        }
        return this;
    }

    private void scheduleAlarm() {
        if (getInterval() == null) { return; }
        log("Repetidor iniciado");
        // Set before registering; Profile.scheduleService() checks it to avoid scheduling again in
        // this process.
        CoreConfig.alarmScheduled = true;
        Intent i = new Intent(CoreConfig.context, Receiver.class);
        i.setAction("core.ui.Service.ACTION_SERVICE_STARTED");
        // Request code 0 and flags 0 give the same PendingIntent for an equal Intent, so
        // AlarmManager replaces an earlier alarm for it rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(CoreConfig.context, 0, i, 0);
        AlarmManager mgr = (AlarmManager) CoreConfig.context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now on the elapsed-realtime clock, waking the device. Later
        // triggers repeat about every interval; for example, HOUR gives 3,600,000 ms.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), getInterval().getMillis(), pi);
    }

    /**
     * Clears alarmScheduled so a later scheduleService() may schedule again, then asks
     * AlarmManager to cancel.
     */
    private void cancelAlarm() {
        CoreConfig.alarmScheduled = false;
        Intent i = new Intent(CoreConfig.context, Service.class);
        i.setAction("core.ui.Service.ACTION_SERVICE_STARTED");
        PendingIntent pi = PendingIntent.getService(CoreConfig.context, 0, i, 0);
        AlarmManager mgr = (AlarmManager) CoreConfig.context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
    }

    /**
     * Stops both the repeating alarm and a running service. Only when no interval is set is the
     * stored last-run time reset to 0.
     */
    public ServiceScheduler stop() {
        log("Serviço stop chamado");
        cancelAlarm();
        CoreConfig.context.stopService(new Intent(CoreConfig.context, Service.class));
        if (getInterval() == null) { clearLastRun(); }
        return this;
    }

    /**
     * Stops only the service and leaves any alarm registered; ServiceController.stop() uses this.
     */
    public ServiceScheduler stopServiceNow() {
        CoreConfig.context.stopService(new Intent(CoreConfig.context, Service.class));
        return this;
    }

    public boolean isBootEnabled() {
        return bootEnabled;
    }

    /**
     * Enabling throws unless RECEIVE_BOOT_COMPLETED is granted; disabling always succeeds.
     */
    public ServiceScheduler setBootEnabled(boolean value) {
        if (value) {
            if (!hasPermission("android.permission.RECEIVE_BOOT_COMPLETED")) {
                throw new CoreException("Necessária permissão android.permission.RECEIVE_BOOT_COMPLETED");
            }
        }
        this.bootEnabled = value;
        return this;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Milliseconds Profile waits, through Handler.postDelayed, before calling start(); a value of
     * 0 or less starts at once.
     */
    public ServiceScheduler setDelay(int value) {
        this.delay = value;
        return this;
    }

    /**
     * Each run cancels the alarm and stops the service first, then sets CoreConfig.serviceRan and
     * records the run time. That flag makes Profile skip scheduling again in this process.
     */
    public void run() {
        if (getListener() != null) {
            stop();
            CoreConfig.serviceRan = true;
            saveLastRun();
            // Synchronous mode calls the callback on the calling thread. Otherwise it runs in an
            // ApiRequest background step, and any error there is only printed.
            if (isSynchronous()) {
                getListener().onRun(this, new ServiceController(this));
            } else {
                new ApiRequest()
                        .setBackgroundListener(new ApiRequest.BackgroundListener() {
                            @Override
                            public void onBackground(Object sender, ApiRequest.ResultBuilder builder) {
                                getListener().onRun(ServiceScheduler.this, new ServiceController(ServiceScheduler.this));
                            }
                        }).setCompleteListener(new ApiRequest.CompleteListener() {
                    @Override
                    public void onComplete(Object sender, ApiRequest.Result result) {
                        if (result.getError() != null) { result.getError().printStackTrace(); }
                    }
                }).execute();
            }
        }
    }

    private void saveLastRun() {
        long lastRun = System.currentTimeMillis();
        SharedPreferences settings = CoreConfig.context.getSharedPreferences("core", Context.MODE_PRIVATE);
        // commit() writes the preference synchronously before the callback runs.
        settings.edit().putLong("service_last_time_runned", lastRun).commit();
        log("set preferences service_last_time_runned: " + lastRun);
    }

    private void clearLastRun() {
        SharedPreferences settings = CoreConfig.context.getSharedPreferences("core", Context.MODE_PRIVATE);
        settings.edit().putLong("service_last_time_runned", 0).commit();
        log("clear preferences service_last_time_runned");
    }

    /**
     * Always due without an interval, and also due when no run was ever stored (the key reads 0).
     * With HOUR and lastRun 10,000,000, it stays false until now reaches 10,000,000 + 3,600,000 +
     * 60,000 = 13,660,000 ms.
     */
    protected boolean isDue() {
        boolean isDue = true;
        if (getInterval() != null) {
            long now = System.currentTimeMillis();
            SharedPreferences settings = CoreConfig.context.getSharedPreferences("core", Context.MODE_PRIVATE);
            long lastRun = settings.getLong("service_last_time_runned", 0);
            log("lastRun=" + lastRun);
            if (lastRun + getInterval().getRepeatMillis() + DateUtils.MINUTE_IN_MILLIS > now) {
                isDue = false;
            }
        }
        return isDue;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * When false, Profile.scheduleService() returns without starting the service.
     */
    public ServiceScheduler setRunning(boolean value) {
        this.running = value;
        return this;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public ServiceScheduler setDebugLogging(boolean value) {
        this.debugLogging = value;
        return this;
    }

    private void log(String s) {
        if (isDebugLogging()) { Log.d("core.ui.Service", s); }
    }

    private boolean isSynchronous() {
        return synchronous;
    }

    public ServiceScheduler setSynchronous(boolean value) {
        this.synchronous = value;
        return this;
    }

    /**
     * Each code maps to one of AlarmManager's interval constants. getRepeatMillis() returns the
     * same value, and isDue() uses it.
     */
    public enum Interval {

        FIFTEEN_MINUTES(1),
        HALF_HOUR(2),
        HOUR(3),
        HALF_DAY(4),
        DAY(5);

        private int code;
        Interval(int code) { this.setCode(code); }
        private int getCode() { return code; }
        private void setCode(int code) { this.code = code; }

        protected long getMillis() {
            switch (getCode()) {
                case 1:
                    return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                case 2:
                    return AlarmManager.INTERVAL_HALF_HOUR;
                case 3:
                    return AlarmManager.INTERVAL_HOUR;
                case 4:
                    return AlarmManager.INTERVAL_HALF_DAY;
                case 5:
                    return AlarmManager.INTERVAL_DAY;
                default:
                    return 0;
            }
        }

        protected long getRepeatMillis() {
            return getMillis();
        }

    }

    public interface ServiceCallback {
        void onRun(Object sender, ServiceController controller);
    }

    /**
     * Handed to the callback so it can stop the service while leaving the alarm in place.
     */
    public class ServiceController {

        private ServiceScheduler service;

        public ServiceController(ServiceScheduler svc) { this.setService(svc); }
        public void stop() { getService().stopServiceNow(); }
        private ServiceScheduler getService() { return service; }
        private void setService(ServiceScheduler svc) { this.service = svc; }

    }

}
