// Stand-in for the Android support library's SearchView (not served by any registry here): the
// platform's own android.widget.SearchView does the work.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }
}
