/*
 * Finds views by id and casts them to the requested widget type. It searches the activity held by
 * CoreConfig.context, or a root view set by withRoot() or withRootId(). By default a root applies
 * to one lookup only, because find() clears it afterwards unless setRetainRoot(true) was called.
 * For example, withRoot(row).textView(a) searches row, but a following textView(b) searches the
 * whole activity.
 */
package core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import core.CoreConfig;

public class ViewFinder {

    private boolean retainRoot;
    private View root;
    private android.app.Activity activity;

    public ViewFinder() { setActivity((android.app.Activity) CoreConfig.context); setRetainRoot(false); }
    private void setActivity(android.app.Activity value) { this.activity = value; }
    private android.app.Activity getActivity() { return activity; }
    private View getRoot() { return root; }
    private void setRoot(View value) { this.root = value; }

    public ViewFinder withRoot(View value) { setRoot(value); return this; }
    /**
     * The root is found in the whole activity. A missing id gives a null root, so the next lookup
     * falls back to the activity.
     */
    public ViewFinder withRootId(int resId) { withRoot(getActivity().findViewById(resId)); return this; }

    private Object find(int resId) {
        View view;
        if (getRoot() == null) {
            view = getActivity().findViewById(resId);
        } else {
            view = getRoot().findViewById(resId);
        }
        if (!isRetainRoot()) { setRoot(null); }
        return view;
    }

    public boolean has(int resId) { return find(resId) != null; }
    /**
     * A missing id returns null, and a view of another type throws ClassCastException.
     */
    public Button button(int resId) { return (Button) find(resId); }
    public TextView textView(int resId) { return (TextView) find(resId); }
    public EditText editText(int resId) { return (EditText) find(resId); }
    public CheckBox checkBox(int resId) { return (CheckBox) find(resId); }
    public ImageView imageView(int resId) { return (ImageView) find(resId); }
    public ScrollView scrollView(int resId) { return (ScrollView) find(resId); }
    public View view(int resId) { return (View) find(resId); }
    public ViewGroup viewGroup(int resId) { return (ViewGroup) find(resId); }
    public TableLayout tableLayout(int resId) { return (TableLayout) find(resId); }

    private boolean isRetainRoot() { return retainRoot; }
    public ViewFinder setRetainRoot(boolean value) {
        this.retainRoot = value;
        return this;
    }

}
