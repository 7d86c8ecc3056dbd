/*
 * Holds requested options-menu visibility changes until the activity prepares its menu, applies
 * them once in onPrepareMenu, then resets. collapse and expand set a blanket hide or show and drop
 * per-item requests. hideItems and showItems queue per-id overrides that are applied after the
 * blanket rule. invalidate asks the activity to prepare the menu again. The controller also keeps
 * item callbacks keyed by id and reaches a SearchView item chosen by setResourceId.
 */
package core.ui;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import core.CoreConfig;
import core.CoreException;

import java.util.ArrayList;

public class MenuController {
    /**
     * At most one entry per id; re-adding an id through addItem moves it to the end with the new
     * callback.
     */
    private MenuEntry[] items;
    /**
     * Per-item visibility requests, one per id, applied and emptied at each onPrepareMenu.
     */
    private ArrayList<MenuItemState> entries;

    private boolean collapsed;
    private boolean hidden;
    private boolean shown;
    private Menu menu;
    /**
     * 0 means unset; getSearchView and collapseSearch throw CoreException while it is 0.
     */
    private int resourceId;

    //<editor-fold desc="Construtor">
    public MenuController() {
        setItems(new MenuEntry[]{});
        setEntries(new ArrayList<MenuItemState>());
        setHidden(false);
        setResourceId(0);
        reset();
    }
    //</editor-fold>

    //<editor-fold desc="Gerenciador de ação">
    private MenuController replaceItem(MenuEntry data) {
        ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
        for (MenuEntry entry : getItems()) {
            if (entry.getId() != data.getId()) {
                items.add(entry);
            }
        }

        items.add(data);

        setItems(items.toArray(new MenuEntry[]{}));

        return this;
    }

    public MenuController addItem(int id, MenuItemListener callback) {
        MenuEntry menuEntry = new MenuEntry(id, callback);

        return replaceItem(menuEntry);
    }

    public MenuController clear() {
        setItems(new MenuEntry[]{});
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="Getters e setters">
    public MenuEntry[] getItems() {
        return items;
    }

    private void setItems(MenuEntry[] items) {
        this.items = items;
    }

    /**
     * Replaces an existing state in place, keeping its position, or appends one; e.g. hideItems(7)
     * then showItems(7) leaves a single entry, 7 visible.
     */
    private void setItemState(int id, boolean visible) {
        for (int i = 0, len = getEntries().size(); i != len; i++) {
            MenuItemState item = getEntries().get(i);
            if (item.getId() == id) {
                getEntries().set(i, new MenuItemState(id, visible));
                return;
            }
        }

        getEntries().add(new MenuItemState(id, visible));
    }

    public MenuController hideItems(int... ids) {
        for (int itemId : ids) {
            setItemState(itemId, false);
        }

        return this;
    }

    public MenuController showItems(int... ids) {
        for (int itemId : ids) {
            setItemState(itemId, true);
        }

        return this;
    }

    /**
     * Per-item and blanket requests take effect only when the menu preparation this triggers
     * reaches onPrepareMenu.
     */
    public MenuController invalidate() {
        ((Activity) CoreConfig.context).invalidateOptionsMenu();
        return this;
    }

    /**
     * Leaves items and hidden untouched, so each visibility request applies to one preparation
     * only.
     */
    private void reset() {
        getEntries().clear();
        setCollapsed(false);
        setShown(false);
    }
    //</editor-fold>

    //<editor-fold desc="onPrepare">
    protected void onPrepareMenu(Menu menu) {
        setMenu(menu);

        int itemsCount = menu.size();

        //sobrescreve comportamento padrão
        if (isHidden()) {
            // The hidden path hides everything, clears hidden and the queued requests, and returns
            // before any other rule, so it also lasts one preparation.
            for (int i = 0; i != itemsCount; i++) {
                menu.getItem(i).setVisible(false);
            }
            setHidden(false);
            reset();
            return;//fly
        }

        //exibe todos
        if (isShown()) {
            // expand and collapse each clear the other flag, so at most one of these blanket loops
            // runs after either call.
            for (int i = 0; i != itemsCount; i++) {
                menu.getItem(i).setVisible(true);
            }
        }

        //esconde todos antes do begin
        if (isCollapsed()) {
            for (int i = 0; i != itemsCount; i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        //exibe os itens pré-definidos
        for (MenuItemState item : getEntries()) {
            // findItem returns null for an id that is not in this menu; such an id is skipped.
            MenuItem menuItem = menu.findItem(item.getId());
            // Per-item states run after the blanket loops and so override them; e.g. collapse()
            // then showItems(5) shows only item 5. The reverse order would lose item 5, because
            // collapse clears the queued requests.
            if (menuItem != null) menuItem.setVisible(item.isVisible());
        }

        reset();
    }
    //</editor-fold>

    //<editor-fold desc="Regras de visibilidade">
    public boolean isShown() {
        return shown;
    }

    private void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Clears pending per-item requests, so hideItems and showItems must be called after expand to
     * take effect.
     */
    public MenuController expand() {
        setShown(true);
        setCollapsed(false);
        getEntries().clear();
        return this;
    }

    public MenuController collapse() {
        setCollapsed(true);
        setShown(false);
        getEntries().clear();
        return this;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    private void setCollapsed(boolean flag) {
        collapsed = flag;
    }

    private boolean isHidden() {
        return hidden;
    }

    private void setHidden(boolean flag) {
        hidden = flag;
    }

    private ArrayList<MenuItemState> getEntries() {
        return entries;
    }

    private void setEntries(ArrayList<MenuItemState> states) {
        this.entries = states;
    }
    //</editor-fold>

    //<editor-fold desc="Getters e setters">
    public Menu getMenu() {
        return menu;
    }

    protected void setMenu(Menu menu) {
        this.menu = menu;
    }

    public int getResourceId() {
        return resourceId;
    }

    public MenuController setResourceId(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="Gerenciador de ação de buscar">
    public SearchView getSearchView() {
        if (getResourceId() == 0) {
            throw new CoreException("O resource não foi definido");
        }

        // Requires that onPrepareMenu has already stored a menu and that resourceId names an item
        // in it whose action view is a support SearchView; otherwise this throws.
        return (SearchView) getMenu().findItem(
                getResourceId()
        ).getActionView();
    }

    public MenuController collapseSearch() {
        if (getResourceId() == 0) {
            throw new CoreException("O resource não foi definido");
        }
        getSearchView().clearFocus();
        getSearchView().setIconified(true);
        getMenu().findItem(getResourceId()).collapseActionView();
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="Classes de apoio">
    public class MenuEntry {
        private int id;
        private MenuItemListener callback;

        public MenuEntry(int id, MenuItemListener callback) {
            setId(id);
            setCallback(callback);
        }

        public int getId() {
            return id;
        }

        private void setCallback(MenuItemListener listener) {
            this.callback = listener;
        }

        private void setId(int id) {
            this.id = id;
        }

        public MenuItemListener getCallback() {
            return callback;
        }
    }

    private class MenuItemState {
        private int id;
        private boolean visible;

        public MenuItemState(int id, boolean visible) {
            setId(id);
            setVisible(visible);
        }

        public int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }

        public boolean isVisible() {
            return visible;
        }

        private void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Interfaces, classes e callbacks">
    public interface MenuItemListener {
        void onItemSelected(Object sender, MenuItem item);
    }
    //</editor-fold>
}
