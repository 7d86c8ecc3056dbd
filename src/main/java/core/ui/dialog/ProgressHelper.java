/*
 * Shows and dismisses an indeterminate ProgressDialog on CoreConfig.context, keeping one dialog
 * reference per instance. Callers set a title, a message and an optional ApiRequest, then call
 * show. show snapshots those settings, resets them to defaults, dismisses any earlier dialog and
 * displays a new one. When a request is attached, the back key can cancel the dialog, and
 * cancelling it calls the request's cancel. hide dismisses the current dialog and forgets it.
 */
package core.ui.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.garvinor.core.R;

import core.ApiRequest;
import core.CoreConfig;
import core.util.StringUtils;

public class ProgressHelper {
    private ProgressDialog dialog;
    private String title;
    private String message;
    private ApiRequest request;

    public ProgressHelper() {
        resetDefaults();
    }

    /**
     * Defaults are an empty title, the core progress message resource and no request.
     */
    private void resetDefaults() {
        setTitle("");
        setMessage(R.string.coreDialogProgressMessage);
        setRequest(null);
    }

    public void show() {
        // The settings are copied into locals first because resetDefaults overwrites the fields.
        // The cancel callback also needs this call's request.
        final String title = getTitle();
        final String message = getMessage();
        final ApiRequest request = getRequest();

        // The next call starts from the defaults again
        resetDefaults();

        // A dialog still shown from an earlier show() is dismissed first.
        hide();

        try {
            // The final true makes the progress indeterminate.
            ProgressDialog progressDialog = ProgressDialog.show(CoreConfig.context, title, message, true);

            if (request != null) {
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        request.cancel();
                    }
                });
            }

            // This line is reached only when showing succeeded. On failure the field stays null
            // from the earlier hide.
            setDialog(progressDialog);
        } catch (Exception e) {
            // If showing fails, the error is only printed.
            e.printStackTrace();
        }

    }

    public ProgressHelper setTitle(String value) {
        title = value;
        return this;
    }

    private String getTitle() {
        return title;
    }

    public ProgressHelper setMessage(String value) {
        message = value;
        return this;
    }

    public ProgressHelper setMessage(int value) {
        return setMessage(StringUtils.getStringResource(value));
    }

    private String getMessage() {
        return message;
    }

    /**
     * Does nothing when no dialog is held. Dismiss errors are ignored and the reference is cleared
     * either way.
     */
    public void hide() {
        if (getDialog() != null) {
            try {
                getDialog().dismiss();
            } catch (Exception e) {
            }

            setDialog(null);
        }
    }

    protected ProgressDialog getDialog() {
        return dialog;
    }

    private void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    private ApiRequest getRequest() {
        return request;
    }

    /**
     * The request applies to the next show only.
     */
    public ProgressHelper setRequest(ApiRequest value) {
        request = value;
        return this;
    }
}
