/*
 * Wraps one AlertDialog.Builder created on CoreConfig.context and collects buttons, a title and an
 * inflated content layout through chained calls before show creates and displays the dialog. Each
 * add*Button call registers a builder click handler and also keeps the listener in a field. show
 * uses those fields only when cancelable is true, swapping the button handlers once the dialog
 * appears. ClickEvent and ContentEvent both give listeners a ViewFinder rooted at the content
 * view. The content listener runs after create and before the dialog is displayed.
 */
package core.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garvinor.core.R;

import core.CoreConfig;
import core.ui.Activity;
import core.ui.ViewFinder;
import core.util.StringUtils;

public class DialogBuilder {

    public interface ButtonListener {
        public void onButtonClick(Object caller, ClickEvent event);
    }

    public interface ContentListener {
        public void onContentReady(Object caller, ContentEvent event);
    }

    /**
     * As an inner class, each event reads the enclosing DialogBuilder's content view at the moment
     * it is constructed.
     */
    public class ClickEvent {
        private DialogInterface dialog;
        private int which;
        /**
         * Its root is whatever getContentView returns, which is null if setContentLayout was never
         * called.
         */
        public ViewFinder content;

        public ClickEvent(DialogInterface dialog, int which) {
            setDialog(dialog);
            setWhich(which);
            content = new ViewFinder().setRetainRoot(true).withRoot(DialogBuilder.this.getContentView());
        }

        private void setDialog(DialogInterface dialog) {
            this.dialog = dialog;
        }

        private void setWhich(int which) {
            this.which = which;
        }
    }

    public class ContentEvent {
        public ViewFinder content;

        public ContentEvent() {
            content = new ViewFinder().setRetainRoot(true).withRoot(DialogBuilder.this.getContentView());
        }
    }

    /**
     * Every configuration must reach this builder before show, because show calls create on it.
     */
    private AlertDialog.Builder builder;

    /**
     * Defaults to false in the constructor. When true, show takes the OnShowListener path.
     */
    private boolean cancelable;

    private Object[] arguments;

    private AlertDialog dialog;

    private View contentView;

    private ContentListener contentListener;

    private ButtonListener positiveListener;

    private ButtonListener negativeListener;

    private ButtonListener neutralListener;

    public DialogBuilder() {
        setBuilder(new AlertDialog.Builder(CoreConfig.context));
        setArguments(new Object[]{});
        setCancelable(false);
    }

    /**
     * Each call creates a new AlertDialog from the same builder, so two calls show two dialogs
     * with the same buttons. The content callback runs before display, so it can fill the layout's
     * views before the user sees them.
     */
    public void show() {
        final AlertDialog alertDialog = getBuilder().create();

        setDialog(alertDialog);

        if (getContentListener() != null) getContentListener().onContentReady(this, new ContentEvent());

        if (!isCancelable()) {
            alertDialog.show();
        } else {
            // Rebind the buttons after showing so a click no longer dismisses the dialog by itself
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    // A button gets a replacement handler only when its listener field is
                    // non-null. addCancelButton stores null, so the cancel button keeps the
                    // builder's handler and still closes the dialog.
                    if (getPositiveListener() != null) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // On this path which is always 0 for every button. The builder's
                                // own handlers receive the platform constants instead, for example
                                // BUTTON_POSITIVE, which is -1.
                                getPositiveListener().onButtonClick(DialogBuilder.this, new ClickEvent(alertDialog, 0));
                            }
                        });
                    }

                    if (getNegativeListener() != null) {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getNegativeListener().onButtonClick(DialogBuilder.this, new ClickEvent(alertDialog, 0));
                            }
                        });
                    }

                    if (getNeutralListener() != null) {
                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getNeutralListener().onButtonClick(DialogBuilder.this, new ClickEvent(alertDialog, 0));
                            }
                        });
                    }
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Uses the same yes label resource as ConfirmDialog.
     */
    public DialogBuilder addPositiveButton(final ButtonListener listener) {
        final Activity activity = (Activity) CoreConfig.context;
        return addPositiveButton(StringUtils.getStringResource(R.string.coreDialogConfirmYes), listener);
    }

    public DialogBuilder addPositiveButton(int textId, final ButtonListener listener) {
        return addPositiveButton(StringUtils.getStringResource(textId), listener);
    }

    /**
     * listener must be non-null, because the builder handler calls it without a check. The caller
     * passed to it is the anonymous DialogInterface.OnClickListener, not this DialogBuilder.
     */
    public DialogBuilder addPositiveButton(String textStr, final ButtonListener listener) {
        builder.setPositiveButton(textStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onButtonClick(this, new ClickEvent(dialog, which));
            }
        });
        // Stored so show can bind the button again when cancelable is true.
        setPositiveListener(listener);
        return this;
    }

    public DialogBuilder addNeutralButton(String textStr, final ButtonListener listener) {
        builder.setNeutralButton(textStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onButtonClick(this, new ClickEvent(dialog, which));
            }
        });
        setNeutralListener(listener);
        return this;
    }

    /**
     * Adds a negative button with the no label and a null listener, so a click only closes the
     * dialog.
     */
    public DialogBuilder addCancelButton() {
        final Activity activity = (Activity) CoreConfig.context;
        return addNegativeButton(StringUtils.getStringResource(R.string.coreDialogConfirmNo), null);
    }

    public DialogBuilder addNegativeButton(String textStr, final ButtonListener listener) {
        builder.setNegativeButton(textStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the positive and neutral handlers, this one accepts a null listener.
                if (listener != null) listener.onButtonClick(this, new ClickEvent(dialog, which));
            }
        });
        setNegativeListener(listener);
        return this;
    }

    /**
     * Callers may configure the builder directly through this getter, but only before show.
     */
    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    private void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * Inflates with a null parent using the inflater of CoreConfig.context, which must be a
     * core.ui.Activity or the cast throws ClassCastException. The view goes to the builder and is
     * also kept as the root for both event types. The listener is only called later, in show.
     */
    public DialogBuilder setContentLayout(int layoutId, ContentListener listener) {
        View view;

        view = ((Activity) CoreConfig.context).getLayoutInflater().inflate(layoutId, null);

        getBuilder().setView(view);

        setContentView(view);

        setContentListener(listener);

        return this;
    }

    public DialogBuilder setTitle(int contentId) {
        getBuilder().setTitle(contentId);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    private void setContentView(View contentView) {
        this.contentView = contentView;
    }

    private ContentListener getContentListener() {
        return contentListener;
    }

    private void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    /**
     * Replaces the whole array; the constructor starts it as an empty array.
     */
    public DialogBuilder setArguments(Object... values) {
        arguments = values;
        return this;
    }

    private void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    private boolean isCancelable() {
        return cancelable;
    }

    public DialogBuilder setCancelable(boolean value) {
        cancelable = value;
        return this;
    }

    private ButtonListener getPositiveListener() {
        return positiveListener;
    }

    private void setPositiveListener(ButtonListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    private ButtonListener getNegativeListener() {
        return negativeListener;
    }

    private void setNegativeListener(ButtonListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    private ButtonListener getNeutralListener() {
        return neutralListener;
    }

    private void setNeutralListener(ButtonListener neutralListener) {
        this.neutralListener = neutralListener;
    }
}
