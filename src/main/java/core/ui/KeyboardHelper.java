/*
 * Shows or hides the soft keyboard for the view that currently has focus in the activity held as
 * CoreConfig.context. Both public methods return early when no view is focused, logging only when
 * debug is set.
 */
package core.ui;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import core.CoreConfig;

public class KeyboardHelper {
    private boolean debug;

    public KeyboardHelper() {
        setDebug(false);
    }

    //<editor-fold desc="Informações privadas">
    private IBinder getWindowToken() {
        // Casts CoreConfig.context to Activity, so that context must be an Activity, and
        // dereferences getCurrentFocus(); hide calls this only after checking that a view has
        // focus.
        return ((Activity) CoreConfig.context).getCurrentFocus().getWindowToken();
    }

    private View getFocusedView() {
        return ((Activity) CoreConfig.context).getCurrentFocus();
    }
	//</editor-fold>

    //<editor-fold desc="Visibilidade">
    public void show() {
        if (getFocusedView() == null) {
            if (isDebug()) {
                Log.d("core.layout.Keyboard", "Método show invocado, mas não há um view com foco");
            }
            return;//fly
        }

        InputMethodManager inputMgr = (InputMethodManager) CoreConfig.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as a request the user did not make explicitly.
        inputMgr.showSoftInput(((Activity) CoreConfig.context).getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide() {
        if (getFocusedView() == null) {
            if (isDebug()) {
                Log.d("core.layout.Keyboard", "Método hide invocado, mas não há um view com foco");
            }
            return;//fly
        }

        if (getWindowToken() == null) {
            return;//fly
        }

        InputMethodManager imm = (InputMethodManager) CoreConfig.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
	//</editor-fold>

    //<editor-fold desc="Debug">
    private boolean isDebug() {
        return debug;
    }

    private void setDebug(boolean flag) {
        debug = flag;
    }
    //</editor-fold>
}
