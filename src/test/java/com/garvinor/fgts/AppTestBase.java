package com.garvinor.fgts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvinor.fgts.misc.AppConstants;

import core.CoreConfig;
import core.database.Database;
import core.preferences.PreferencesManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

    private static final TimeZone HOST_ZONE = TimeZone.getDefault();

    protected FgtsServer server;
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        Profile.reset();
        Database.releaseInstance();
        PreferencesManager.reset();
        CoreConfig.context = null;
        CoreConfig.module = null;
        CoreConfig.store = null;
        CoreConfig.enabled = false;
        CoreConfig.initialized = false;
        // Background work of each ApiRequest runs on the calling thread; its result is posted to
        // the main looper, which idle() delivers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE);
        server = FgtsServer.start(0, "stubs/server/fgts/server/workers.xml");
        AppConstants.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void stopHost() {
        server.stop();
        Database.releaseInstance();
        TimeZone.setDefault(HOST_ZONE);
    }

    /**
     * Moves the default time zone so that Calendar.getInstance() reads the given weekday
     * (Calendar.MONDAY...) and hour now, whatever the real day and hour are.
     */
    protected static void setClock(int dayOfWeek, int hour) {
        long day = 24L * 60 * 60 * 1000;
        TimeZone.setDefault(new SimpleTimeZone(0, "UTC"));
        Calendar now = Calendar.getInstance();
        long shift = ((dayOfWeek - now.get(Calendar.DAY_OF_WEEK) + 7) % 7) * day
                + (hour - now.get(Calendar.HOUR_OF_DAY)) * 60L * 60 * 1000;
        TimeZone.setDefault(new SimpleTimeZone((int) shift, "Clock"));
    }

    protected Activity launch() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
