package com.garvinor.fgts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garvinor.fgts.misc.AppConstants;
import com.garvinor.fgts.mvc.EmployeeBD;
import com.garvinor.fgts.mvc.EmployeeVO;

import core.CoreConfig;
import core.dao.Record;
import core.database.Database;
import core.preferences.PreferencesManager;
import core.ui.AppNotification;
import core.ui.Activity;
import core.ui.Profile;

import fgts.server.FgtsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Hosts the app as a device would: the FGTS server stand-in on loopback, the manifest's
 * install-time permissions granted, and the launcher Activity started through Robolectric.
 * The core keeps process-wide singletons, so each test starts from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Read once when the class loads, before any setClock runs, so stopHost can put back the
     * host's real zone. Without it, a shifted zone would leak into the next test.
     */
    private static final TimeZone HOST_ZONE = TimeZone.getDefault();

    /** Every item of the options menu; STARTUP: those the app-wide menu shows on a list page. */
    protected static final int[] ITEMS = {R.id.coreActionSubmit, R.id.coreActionShare, R.id.coreActionRefresh,
            R.id.coreActionRemove, R.id.coreActionRate, R.id.actionHelp, R.id.coreActionSettings,
            R.id.coreActionShareToFriend, R.id.coreActionAbout};
    /**
     * A subset of ITEMS. assertShown only checks ids listed in ITEMS, so an item outside it is
     * never verified.
     */
    protected static final int[] STARTUP = {R.id.coreActionRate, R.id.actionHelp, R.id.coreActionSettings,
            R.id.coreActionShareToFriend, R.id.coreActionAbout};

    protected FgtsServer server;
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        // Runs first because Robolectric keeps static fields between tests. The core's singletons
        // would otherwise carry a previous test's context, database and preferences.
        newProcess();
        // Background work of each ApiRequest runs on the calling thread; its result is posted to
        // the main looper, which idle() delivers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE);
        // Must run before launch(), because it sets the server URL the app reads.
        startServer("stubs/server/fgts/server/workers.xml");
    }

    @After
    public void stopHost() {
        server.stop();
        // Released after the server stops and before the zone is restored, so no open database
        // survives into the next test's newProcess.
        Database.releaseInstance();
        TimeZone.setDefault(HOST_ZONE);
    }

    /** The process dies: the core's process-wide state is gone, files and preferences stay. */
    protected static void newProcess() {
        Profile.reset();
        Database.releaseInstance();
        PreferencesManager.reset();
        ReflectionHelpers.setStaticField(AppNotification.class, "instance", null);
        CoreConfig.context = null;
        CoreConfig.databaseConfig = null;
        CoreConfig.store = null;
        CoreConfig.serviceRan = false;
        CoreConfig.alarmScheduled = false;
    }

    /** Starts the FGTS server stand-in on the given data file and points the app at it. */
    protected void startServer(String dataFile) throws Exception {
        // Port 0 lets the OS choose a free port. The URL is built from the port actually bound and
        // ends in "/", so request paths are appended straight onto it.
        server = FgtsServer.start(0, dataFile);
        AppConstants.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * Moves the default time zone so that Calendar.getInstance() reads the given weekday
     * (Calendar.MONDAY...) and hour now, whatever the real day and hour are.
     */
    protected static void setClock(int dayOfWeek, int hour) {
        long day = 24L * 60 * 60 * 1000;
        // Switching to UTC first makes the day and hour read below independent of the host zone.
        TimeZone.setDefault(new SimpleTimeZone(0, "UTC"));
        Calendar now = Calendar.getInstance();
        // Worked example: UTC now is Wednesday (4) 15h and Monday (2) 10h is wanted. That gives
        // ((2 - 4 + 7) % 7) = 5 days plus (10 - 15) = -5 hours, a 115 h offset. The range is -23 h
        // to 6 d 23 h (601,200,000 ms), which fits the int cast. Minutes and seconds are left as
        // they are.
        long shift = ((dayOfWeek - now.get(Calendar.DAY_OF_WEEK) + 7) % 7) * day
                + (hour - now.get(Calendar.HOUR_OF_DAY)) * 60L * 60 * 1000;
        // SimpleTimeZone with no daylight rules, so the offset stays fixed for the whole test.
        TimeZone.setDefault(new SimpleTimeZone((int) shift, "Clock"));
    }

    protected Activity launch() {
        // setup() takes the Activity through create, start, resume and visible. idle() then
        // delivers what those steps posted.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Closes the Activity, ends the process and launches the app again. */
    protected void restart() {
        // The lifecycle must end before newProcess resets the singletons the Activity's callbacks
        // use.
        controller.pause().stop().destroy();
        newProcess();
        launch();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static int now() {
        // Whole seconds since the epoch, the unit used by timeUpdate, timeLastOn and
        // lastAutoUpdateSync.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The item of the options menu the Activity prepared for the current page. */
    protected MenuItem menuItem(int id) {
        // Idles first so the menu reflects any page change still waiting on the main looper.
        idle();
        return Profile.getInstance().getContent().getOptionsMenu().getMenu().findItem(id);
    }

    /** Asserts that the page's options menu shows exactly the given items. */
    protected void assertShown(String page, int... shown) {
        for (int id : ITEMS) {
            boolean expected = false;
            for (int s : shown) {
                // Expected to be visible only when the id appears in shown.
                expected |= s == id;
            }
            MenuItem item = menuItem(id);
            assertEquals(page + ": " + item.getTitle(), expected, item.isVisible());
        }
    }

    /** Selects the options menu item as the action bar does; true when the app acted on it. */
    protected boolean selectMenuItem(int id) {
        boolean acted = activity.onOptionsItemSelected(menuItem(id));
        idle();
        return acted;
    }

    protected View tileView(int position) {
        GridView grid = view(R.id.gridView1);
        // A null convertView makes the adapter build a new view. It is not the one attached to the
        // grid.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Taps a tile of the main screen. */
    protected void tile(int position) {
        tileView(position).performClick();
        idle();
    }

    /** Makes the launcher of the given package resolve, as when that app is installed. */
    protected void installApp(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        // Resolves only for an Intent equal to this one: ACTION_MAIN plus CATEGORY_LAUNCHER,
        // limited to pkg.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    protected static void setNetwork(int type, boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Subtype 0 and isAvailable true. Only the connected state changes.
        shadowOf(connectivity).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Logs the worker in through the importer, which stores it; returns its id. */
    protected static int login(String nis, String password) {
        return EmployeeVO.fromCredentials(nis, password).get("id").getIntValue();
    }

    protected static Record stored(int id) {
        // Throws ArrayIndexOutOfBoundsException when no row has this id.
        return new EmployeeBD(new EmployeeVO().withField("id", id)).getAll()[0];
    }

    protected static int timeUpdate(int id) {
        return stored(id).get("timeUpdate").getIntValue();
    }

    protected static void setTimeUpdate(int id, int time) {
        new EmployeeBD(new EmployeeVO().withField("id", id).withField("timeUpdate", time)).update();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Every text shown under a view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        // Hidden TextViews are skipped. A ViewGroup is walked whatever its own visibility.
        // EditTexts and Buttons count, since both are TextViews.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            result.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return result;
    }
}
