/*
 * Builds and shows a two-button yes/no alert from settings held in fields. Callers chain setTitle,
 * setMessage or setMessageRes and setConfirmListener, then call show. The constructor fills both
 * button labels from string resources and clears the title, message and both listeners. show
 * requires a message, builds a fresh AlertDialog on the shared CoreConfig.context, and wires each
 * button to forward its click to the stored listener when one is set.
 */
package core.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garvinor.core.R;

import core.CoreConfig;
import core.CoreException;
import core.util.StringUtils;

public class ConfirmDialog {
    private String title;
    private AlertDialog.Builder builder;
    private String message;
    private ConfirmListener positiveListener;
    private ConfirmListener negativeListener;
    private String positiveLabel;
    private String negativeLabel;

    /**
     * which is the button value that AlertDialog passes to its click handler for the pressed
     * button.
     */
    public interface ConfirmListener {
        void onConfirm(Object caller, DialogInterface dialog, int which);
    }

    public ConfirmDialog() {
        setPositiveLabel(StringUtils.getStringResource(R.string.coreDialogConfirmYes));
        setNegativeLabel(StringUtils.getStringResource(R.string.coreDialogConfirmNo));
        setPositiveListener(null);
        setNegativeListener(null);
        setTitle(null);
        setMessage(null);
    }

    /**
     * Throws CoreException when no message is set; the title is optional. Listeners are looked up
     * at click time, not at show time, so a listener set after show still receives later clicks.
     */
    public ConfirmDialog show() {
        if (getMessage() == null)
            throw new CoreException();

        // A new builder per call means repeated show calls each display a separate dialog built
        // from the current fields.
        setBuilder(new AlertDialog.Builder(CoreConfig.context));

        if (getTitle() != null) getBuilder().setTitle(getTitle());

        getBuilder().setMessage(getMessage()).setPositiveButton(getPositiveLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Inside the anonymous class this refers to the click listener itself, so that
                // listener object is what arrives as caller.
                if (getPositiveListener() != null)
                    getPositiveListener().onConfirm(this, dialog, which);
            }
        }).setNegativeButton(getNegativeLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getNegativeListener() != null)
                    getNegativeListener().onConfirm(this, dialog, which);
            }
        }).show();

        return this;
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    private String getTitle() {
        return title;
    }

    private AlertDialog.Builder getBuilder() {
        return builder;
    }

    private void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    private String getMessage() {
        return message;
    }

    /**
     * Only the yes button is bound. The no listener stays null from the constructor, so that
     * button just closes the dialog.
     */
    public ConfirmDialog setConfirmListener(ConfirmListener listener) {
        setPositiveListener(listener);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Resolves the id through StringUtils, then stores the text exactly as setMessage does.
     */
    public ConfirmDialog setMessageRes(int messageId) {
        return setMessage(StringUtils.getStringResource(messageId));
    }

    private ConfirmListener getNegativeListener() {
        return negativeListener;
    }

    private void setNegativeListener(ConfirmListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    private String getPositiveLabel() {
        return positiveLabel;
    }

    private void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    private ConfirmListener getPositiveListener() {
        return positiveListener;
    }

    private void setPositiveListener(ConfirmListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    private String getNegativeLabel() {
        return negativeLabel;
    }

    private void setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
    }

}
