/*
 * Shows a tappable list of labels in an AlertDialog, each label tied to a View.OnClickListener.
 * addItem appends label and listener pairs in order. show turns the labels into the builder's
 * items and maps a tap at index which back to the pair at that same index.
 */
package core.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;

import core.CoreConfig;
import core.CoreException;
import core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ListDialog {

    private AlertDialog.Builder builder;
    private List<Pair<String, View.OnClickListener>> items;

    public ListDialog() {
        setBuilder(new AlertDialog.Builder(CoreConfig.context));
        setItems(new ArrayList<Pair<String, View.OnClickListener>>());
    }

    public ListDialog addItem(int labelId, View.OnClickListener listener) {
        return addItem(StringUtils.getStringResource(labelId), listener);
    }

    public ListDialog addItem(String label, View.OnClickListener listener) {
        getItems().add(new Pair<>(label, listener));
        return this;
    }

    public ListDialog setTitle(int value) {
        getBuilder().setTitle(value);
        return this;
    }

    public android.app.AlertDialog.Builder getBuilder() {
        return builder;
    }

    private void setBuilder(android.app.AlertDialog.Builder builder) {
        this.builder = builder;
    }

    private List<Pair<String, View.OnClickListener>> getItems() {
        return items;
    }

    private void setItems(List<Pair<String, View.OnClickListener>> items) {
        this.items = items;
    }

    private void configureItems() {
        // At least one item is required; an empty list throws CoreException before anything is
        // shown.
        if (getItems().size() == 0) throw new CoreException("Nenhum item definido");

        List<String> labels = new ArrayList<>();
        for (Pair<String, View.OnClickListener> pair : getItems()) labels.add(pair.first);

        // Labels keep insertion order, so which indexes straight into items. Tapping the second
        // row (which 1) runs the listener from the second addItem.
        getBuilder().setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each listener receives a fresh, unattached View built on CoreConfig.context, not
                // the tapped row. Listeners must be non-null.
                getItems().get(which).second.onClick(new View(CoreConfig.context));
            }
        });
    }

    /**
     * Items added after show do not reach a dialog already created. Calling show again rebuilds
     * the items and shows a new dialog.
     */
    public ListDialog show() {

        configureItems();

        getBuilder().create().show();

        return this;
    }
}
