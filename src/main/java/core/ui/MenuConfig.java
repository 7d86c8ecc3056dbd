/*
 * Holds the menu resource id and icon id for a menu. The icon defaults to the application's icon,
 * and validate() throws a CoreException when either id is 0.
 */
package core.ui;

import core.CoreConfig;
import core.CoreException;

public class MenuConfig {

    private int menuId;
    private int iconId;

    protected MenuConfig() {
        // Reads CoreConfig.context, so the context must be set before any subclass is constructed.
        setIconId(CoreConfig.context.getApplicationInfo().icon);
    }

    public int getMenuId() {
        return menuId;
    }

    public MenuConfig setMenuId(int value) {
        this.menuId = value;
        return this;
    }

    public int getIconId() {
        return iconId;
    }

    private void setIconId(int value) {
        this.iconId = value;
    }

    protected void validate() {
        if (getMenuId() == 0) {
            throw new CoreException("Menu não definido");
        }
        if (getIconId() == 0) {
            throw new CoreException("Icon não definido");
        }
    }

}
