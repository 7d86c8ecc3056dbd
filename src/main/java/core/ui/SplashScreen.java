/*
 * Startup splash that Profile drives: show() when the startup request begins (if prepared is
 * false) and waitAndHide() when it completes. The action bar is hidden while the splash is shown
 * if actionBar is set.
 */
package core.ui;

import android.os.SystemClock;

import core.CoreConfig;

/**
 * The splash replaces the activity's content view. waitAndHide() enforces the minimum display time
 * measured from show().
 */
public class SplashScreen {

    private int layoutId;
    private int minDuration;
    private boolean actionBar;
    private long shownAt;

    @SuppressWarnings("ConstantConditions")
    protected void show() {
        if (hasActionBar()) {
            ((Activity) CoreConfig.context).getUiManager().getContent().getActionBarHelper().getActionBar().hide();
        }
        ((Activity) CoreConfig.context).setContentView(getLayoutId());
        setShownAt(System.currentTimeMillis());
    }

    @SuppressWarnings("ConstantConditions")
    protected void waitAndHide() {
        // Blocks the calling thread in 500 ms steps, so the wait can overrun the minimum by up to
        // about 500 ms.
        while (true) {
            if (isDone()) { break; }
            SystemClock.sleep(500);
        }
        if (hasActionBar()) {
            ((Activity) CoreConfig.context).getUiManager().getContent().getActionBarHelper().getActionBar().show();
        }
    }

    private boolean isDone() {
        // A minimum of 0 ends at once; with 2000, a splash shown at t = 0 is done from t = 2000
        // ms.
        if (getMinDuration() == 0) { return true; }
        int duration = (int) (System.currentTimeMillis() - getShownAt());
        return (duration >= getMinDuration());
    }

    private int getLayoutId() {
        return layoutId;
    }

    private int getMinDuration() {
        return minDuration;
    }

    private long getShownAt() { return shownAt; }

    private void setShownAt(long value) { this.shownAt = value; }

    private boolean hasActionBar() { return actionBar; }

}
