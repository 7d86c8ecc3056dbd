/*
 * Shows a toast on CoreConfig.context from a string resource or plain text, using the long
 * duration unless another is given. Any Duration other than SHORT, including null, maps to
 * Toast.LENGTH_LONG.
 */
package core.ui;

import android.widget.Toast;

import core.CoreConfig;
import core.util.StringUtils;

public class ToastHelper {

    protected ToastHelper() { }

    public void showMessage(int resId) {
        String message = StringUtils.getStringResource(resId);
        showMessage(message);
    }

    public void showMessage(String message) {
        showMessage(message, Duration.LONG);
    }

    public void showMessage(String message, Duration duration) {
        int length;
        if (duration == Duration.SHORT) {
            length = Toast.LENGTH_SHORT;
        } else {
            length = Toast.LENGTH_LONG;
        }
        Toast toast = Toast.makeText(CoreConfig.context, message, length);
        toast.show();
    }

    public enum Duration {

        SHORT,
        LONG,

    }

}
