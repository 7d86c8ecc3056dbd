package core.ui;

import android.app.ActionBar;

import core.CoreConfig;

/**
 * Acesso encadeado à action bar da Activity atual (CoreConfig.context).
 */
public class ActionBarHelper {

    public ActionBar getActionBar() {
        // Works only while CoreConfig.context is the Activity.
        return ((Activity) CoreConfig.context).getActionBar();
    }

    public ActionBarHelper setHomeIcon(HomeIcon icon) {
        getActionBar().setHomeAsUpIndicator(icon.getResId());
        return this;
    }

    public ActionBarHelper setHomeAsUp(boolean value) {
        getActionBar().setDisplayHomeAsUpEnabled(value);
        return this;
    }

    public ActionBarHelper setTitle(int resId) {
        getActionBar().setTitle(resId);
        return this;
    }

    public ActionBarHelper setTitle(String title) {
        getActionBar().setTitle(title);
        return this;
    }

    public ActionBarHelper setTitleAndSubtitle(int titleId, String subtitle) {
        getActionBar().setSubtitle(subtitle);
        // The subtitle is set first; the title setter returns this for the chain.
        return setTitle(titleId);
    }

    /**
     * Volta ao estado de uma página nova: sem subtítulo e sem seta de voltar.
     */
    public ActionBarHelper reset() {
        getActionBar().setSubtitle(null);
        // Used when a page opens, so nothing from the previous page's action bar remains.
        return setHomeAsUp(false);
    }

    public enum HomeIcon {

        // 0 usa o indicador padrão do tema
        BACK(0);

        private int resId;
        HomeIcon(int resId) { this.resId = resId; }
        private int getResId() { return resId; }

    }
}
