/*
 * Holds UI state that outlives any single page: the two menu controllers, the action bar helper,
 * one lazily created progress helper, the back, result and finish listeners, and a request list.
 * Everything that touches the screen goes through CoreConfig.context, which Activity.onCreate sets
 * to itself. The Activity calls back into getOptionsMenu, getMenu, getBackListener and
 * setContextMenu as menus open, items are tapped and back is pressed.
 */
package core.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ContextMenu;

import core.ApiRequest;
import core.CoreConfig;
import core.preferences.PreferencesManager;
import core.ui.dialog.ConfirmDialog;
import core.ui.dialog.DialogBuilder;
import core.ui.dialog.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Controlador de conteúdo do app: a subclasse "<pacote>.AppContent" é criada pelo Profile e
 * monta as páginas. Os menus e o diálogo de progresso vivem aqui, a tela vem de CoreConfig.context.
 */
public abstract class BaseController {

    private MenuController menu;
    private MenuController optionsMenu;
    /**
     * Set by Activity.onCreateContextMenu each time a context menu opens, and null until the first
     * one.
     */
    private ContextMenu contextMenu;
    private ActionBarHelper actionBarHelper;
    private ProgressHelper progressHelper;
    /**
     * When this is null, Activity.onBackPressed lets the back key close the Activity.
     */
    private Callback backListener;
    private Callback resultListener;
    private FinishListener listener;
    /**
     * Created empty in the constructor and returned by getStack without a copy, so callers add and
     * remove requests on this very list.
     */
    private List<ApiRequest> stack;

    public BaseController() {
        menu = new MenuController();
        optionsMenu = new MenuController();
        actionBarHelper = new ActionBarHelper();
        stack = new ArrayList<ApiRequest>();
    }

    public abstract void onStartup();

    public abstract void onInit();

    public PreferencesManager getStore() {
        return PreferencesManager.getInstance();
    }

    /**
     * Works only while an Activity is the context. In the background Service, CoreConfig.context
     * is the application context and this cast throws ClassCastException.
     */
    public Activity getActivity() {
        return (Activity) CoreConfig.context;
    }

    /**
     * Menu da página atual: seus itens são descartados a cada navegação.
     */
    public MenuController getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * Menu do app inteiro, definido na inicialização: seus itens valem em todas as páginas.
     */
    public MenuController getMenu() {
        return menu;
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    protected void setContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    /**
     * Looks up the package CoreConfig.appId, and returns an empty string when the package manager
     * can't find it.
     */
    public String getVersionName() {
        try {
            return CoreConfig.context.getPackageManager().getPackageInfo(CoreConfig.appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    public ConfirmDialog newConfirmDialog() {
        return new ConfirmDialog();
    }

    public DialogBuilder newDialogBuilder() {
        return new DialogBuilder();
    }

    /**
     * Sempre a mesma instância, para que hide() feche o que show() abriu.
     */
    public ProgressHelper getProgressHelper() {
        if (progressHelper == null) { progressHelper = new ProgressHelper(); }
        return progressHelper;
    }

    public Resources getResources() {
        return CoreConfig.context.getResources();
    }

    public ToastHelper newToastHelper() {
        return new ToastHelper();
    }

    public KeyboardHelper newKeyboardHelper() {
        return new KeyboardHelper();
    }

    public AppNotification getNotification() {
        return AppNotification.getInstance();
    }

    public void setContentView(int layoutId) {
        getActivity().setContentView(layoutId);
    }

    public Callback getBackListener() {
        return backListener;
    }

    public void setBackListener(Callback backListener) {
        this.backListener = backListener;
    }

    public void setResultListener(Callback resultListener) {
        this.resultListener = resultListener;
    }

    public FinishListener getListener() {
        return listener;
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    public List<ApiRequest> getStack() {
        return stack;
    }

    public void openMarketPage() {
        // Opens the store listing for this app's own package.
        openMarket(CoreConfig.appId);
    }

    public void openMarket(String packageName) {
        openUri("market://details?id=" + packageName);
    }

    public void openDeveloperPage(String developerName) {
        // Uri.encode keeps spaces and symbols in the name from breaking the search query.
        openUri("market://search?q=pub:" + Uri.encode(developerName));
    }

    private void openUri(String uri) {
        // Starts a VIEW intent. With no app installed that handles market: URIs, startActivity
        // throws ActivityNotFoundException.
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public void buildAbout() {
        // A fresh anonymous BaseFragment supplies the about helper that shows the about screen.
        new BaseFragment() { }.getAboutHelper().showAbout();
    }

    public interface Callback {
        /**
         * The Activity passes itself as sender, both for the back key and for the home arrow,
         * which Activity routes to onBackPressed.
         */
        void onBack(Object sender);
    }

    public interface FinishListener {
        void onFinish(Object sender);
    }
}
