package core.ui.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.garvinor.core.R;

import core.ApiRequest;
import core.CoreConfig;
import core.util.StringUtils;

/**
 * Wraps one indeterminate ProgressDialog at a time. Settings apply to the next show() only.
 */
public class ProgressHelper {
    private ProgressDialog dialog;
    private String message;
    private String title;
    private ApiRequest cancelListener;

    public ProgressHelper() {
        resetDefaults();
    }

    private void resetDefaults() {
        setMessage("");
        setTitle(R.string.coreDialogProgressMessage);
        setRequest((ApiRequest) null);
    }

    public void show() {
        final String message = getMessage();
        final String title = getTitle();
        // The settings are copied before the reset, so this show() still uses them.
        final ApiRequest listener = getCancelListener();

        // The next call starts from the defaults again
        resetDefaults();

        // A dialog still shown from an earlier show() is dismissed first.
        hide();

        try {
            // ProgressDialog.show takes the title before the message. Here the field named message
            // is passed as the title, and title as the message.
            ProgressDialog progressDialog = ProgressDialog.show(CoreConfig.context, message, title, true);

            // Without a cancel listener the dialog keeps the platform default for back-button
            // cancel. With one, back cancels the request, but a touch outside the dialog does not.
            if (listener != null) {
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.cancel();
                    }
                });
            }

            setDialog(progressDialog);
        } catch (Exception e) {
            // If showing fails, the error is only printed.
            e.printStackTrace();
        }

    }

    public ProgressHelper setMessage(String value) {
        message = value;
        return this;
    }

    private String getMessage() {
        return message;
    }

    public ProgressHelper setTitle(String value) {
        title = value;
        return this;
    }

    public ProgressHelper setTitle(int value) {
        return setTitle(StringUtils.getStringResource(value));
    }

    private String getTitle() {
        return title;
    }

    /**
     * Safe to call repeatedly. Errors from dismissing are ignored, and the reference is always
     * cleared.
     */
    public void hide() {
        if (getDialog() != null) {
            try {
                getDialog().dismiss();
            } catch (Exception e) {
            }

            setDialog((ProgressDialog) null);
        }
    }

    protected ProgressDialog getDialog() {
        return dialog;
    }

    private void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    private ApiRequest getCancelListener() {
        return cancelListener;
    }

    public ProgressHelper setRequest(ApiRequest value) {
        cancelListener = value;
        return this;
    }
}
