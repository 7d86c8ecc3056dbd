/*
 * Tests the automatic update. After startup an hourly alarm is armed, and the Service it starts
 * syncs each stored worker and posts one notification per worker, keyed by the worker's id. The
 * update does nothing outside its network, working-hour and interval conditions, and tapping a
 * notification opens that worker's employer list on a warm or cold start. Each test fixes the
 * clock with setClock, launches, adds workers through login and runs the Service itself. It then
 * inspects the notifications, each worker's timeUpdate and the lastAutoUpdateSync preference.
 */
package com.garvinor.fgts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garvinor.fgts.misc.AppConstants;
import com.garvinor.fgts.mvc.EmployeeBD;
import com.garvinor.fgts.mvc.EmployeeVO;

import core.preferences.PreferencesManager;
import core.service.Service;
import core.ui.Activity;
import core.ui.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

public class AutoUpdateTest extends AppTestBase {

    /**
     * Login succeeds for these NIS values with the passwords abc123 and senha12 against the server
     * data loaded by the base class.
     */
    private static final String MARIA = "12045678905";
    private static final String ANA = "20112345675";

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Logs the worker in and stores it as the add screen does, then marks it never synced. */
    private int addWorker(String nis, String password) {
        int id = login(nis, password);
        // Login already stamps timeUpdate with the current time, so resetting it to 0 lets a later
        // positive value prove the service run wrote it.
        setTimeUpdate(id, 0);
        return id;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private PreferencesManager preferences() {
        return Profile.getInstance().getContent().getStore();
    }

    private void runService(Intent intent) {
        // A null intent is accepted here; the service is created and started with flags 0 and
        // start id 1. The idle call then delivers results that background work posted to the main
        // looper.
        Robolectric.buildService(Service.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * Sends the notification's PendingIntent and asserts it targets core.ui.Activity. It returns
     * the started intent so a test can hand it to a running or a new Activity.
     */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void assertEmployerListOf(String name) {
        assertEquals(activity.getString(R.string.employerListTitle), activity.getActionBar().getTitle().toString());
        // The name must appear among the visible texts under viewGroup1.
        assertTrue(texts(view(R.id.viewGroup1)).contains(name));
    }

    @Test
    public void startupArmsTheHourlyAlarmWhoseServiceRunsTheUpdate() throws Exception {
        setClock(Calendar.MONDAY, 10);
        launch();
        int maria = addWorker(MARIA, "abc123");
        ShadowAlarmManager alarms = alarms();
        // Launching alone arms nothing; the alarm shows up only once the main looper has run for a
        // while.
        assertNull(alarms.peekNextScheduledAlarm());

        // Five seconds of main-looper time is enough for the app's delayed work to schedule the
        // alarm.
        idleFor(5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm wakes the device on elapsed time and repeats every hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // Firing the alarm only records the Service start; the test takes that intent and runs the
        // Service itself.
        alarms.fireAlarm(alarm);
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(Service.class.getName(), service.getComponent().getClassName());
        runService(service);

        // One worker gives exactly one notification, found under the worker's id.
        assertEquals(1, notifications().size());
        assertNotNull(notifications().getNotification(maria));
        assertTrue(timeUpdate(maria) > 0);
    }

    @Test
    public void updateSyncsEveryWorkerAndPostsOneNotificationForEach() {
        setClock(Calendar.WEDNESDAY, 8);
        launch();
        int maria = addWorker(MARIA, "abc123");
        int ana = addWorker(ANA, "senha12");

        runService(null);

        // Two workers give two notifications, each under its own worker's id.
        assertEquals(2, notifications().size());
        Notification notification = notifications().getNotification(maria);
        assertEquals(activity.getString(R.string.notificationTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the worker's name in title case, while the list shows the
        // upper-case stored title.
        assertEquals("Maria Aparecida Dos Santos", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getString(R.string.notificationTicker), notification.tickerText.toString());
        // The sound setting was never changed in this test, and the notification carries the
        // default sound.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals("Ana Paula Ferreira Lima",
                notifications().getNotification(ana).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(timeUpdate(maria) > 0);
        assertTrue(timeUpdate(ana) > 0);
        // The run records its time in lastAutoUpdateSync; it must lie within a minute of now.
        assertTrue(now() - preferences().getValue("lastAutoUpdateSync").asInt() < 60);
    }

    @Test
    public void updateFetchesAndPostsNothingOutsideItsConditions() {
        launch();
        int maria = addWorker(MARIA, "abc123");
        // lastSync sits exactly one interval back; with an interval of 2 hours it is now − 7200.
        // lastSync + 60 is one minute short of that.
        int lastSync = now() - AppConstants.autoUpdateIntervalHours * 60 * 60;

        // Wi-Fi asked for, only mobile connected
        setClock(Calendar.MONDAY, 10);
        preferences().setValue("settingsAutoUpdateWifi", true);
        runService(null);
        // No connection at all
        preferences().setValue("settingsAutoUpdateWifi", false);
        // Mobile is restored at once, so each later case fails only for its own reason.
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        runService(null);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // Outside working hours
        for (int[] clock : new int[][]{{Calendar.SATURDAY, 10}, {Calendar.SUNDAY, 10},
                {Calendar.MONDAY, 7}, {Calendar.FRIDAY, 18}}) {
            setClock(clock[0], clock[1]);
            runService(null);
        }
        // Last sync less than autoUpdateIntervalHours hours ago
        setClock(Calendar.FRIDAY, 17);
        // The last sync is one minute too recent, so this run is skipped even inside working
        // hours.
        preferences().setValue("lastAutoUpdateSync", lastSync + 60);
        runService(null);

        // None of the seven runs above posted, synced the worker or moved lastAutoUpdateSync.
        assertEquals(0, notifications().size());
        assertEquals(0, timeUpdate(maria));
        assertEquals(lastSync + 60, preferences().getValue("lastAutoUpdateSync").asInt());

        // The same worker updates at the edges: Wi-Fi on and asked for, 17h, autoUpdateIntervalHours hours since
        // the last sync; without the sound setting the notification is silent.
        preferences().setValue("lastAutoUpdateSync", lastSync);
        preferences().setValue("settingsAutoUpdateWifi", true);
        preferences().setValue("settingsNotificationSound", false);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        runService(null);

        assertEquals(1, notifications().size());
        // With settingsNotificationSound false, the DEFAULT_SOUND bit is absent.
        assertEquals(0, notifications().getNotification(maria).defaults & Notification.DEFAULT_SOUND);
        assertNotEquals(0, timeUpdate(maria));
        assertNotEquals(lastSync, preferences().getValue("lastAutoUpdateSync").asInt());
    }

    @Test
    public void tappingANotificationOpensThatWorkersEmployerListAndTheEmployeeListClearsThem() throws Exception {
        setClock(Calendar.TUESDAY, 14);
        launch();
        addWorker(MARIA, "abc123");
        int ana = addWorker(ANA, "senha12");
        // Three extra rows with MARIA's NIS are inserted directly, giving five workers. The five
        // notifications show there is one per stored row, not one per NIS.
        for (int i = 0; i < 3; i++) {
            new EmployeeBD(new EmployeeVO().withField("title", "MARIA").withField("nis", MARIA).withField("password", "abc123")
                    .withField("balance", "R$ 0,00").withField("timeUpdate", 0)).insert();
        }
        runService(null);
        assertEquals(5, notifications().size());

        // The tapped intent goes to the running Activity as a new intent, and it switches to Ana's
        // employer list.
        controller.newIntent(tap(notifications().getNotification(ana)));
        idle();
        assertEmployerListOf("ANA PAULA FERREIRA LIMA");

        // Back from the employer list leads to the employee list, and opening that list clears
        // every notification.
        activity.onBackPressed();
        idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void tappingANotificationOnAColdStartOpensThatWorkersEmployerList() throws Exception {
        setClock(Calendar.THURSDAY, 9);
        launch();
        int maria = addWorker(MARIA, "abc123");
        // The looper runs first so the alarm is armed before the Activity closes.
        idleFor(5000);
        controller.pause().stop().destroy();

        // The alarm reaches the app while it is closed: the service runs the update without UI.
        newProcess();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        runService(shadowOf(app()).getNextStartedService());
        Notification notification = notifications().getNotification(maria);
        assertNotNull(notification);

        // A second fresh process makes the tapped intent the launch intent of a cold start.
        newProcess();
        controller = Robolectric.buildActivity(Activity.class, tap(notification)).setup();
        activity = controller.get();
        idle();
        assertEmployerListOf("MARIA APARECIDA DOS SANTOS");
    }
}
