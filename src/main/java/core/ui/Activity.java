package core.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garvinor.core.R;

import core.CoreConfig;

/**
 * A única Activity do app (launcher): liga o Profile à tela e repassa a ele menus, voltar e
 * resultados de permissão. Uma página pedida no Intent (EXTRA_PAGE/EXTRA_ARGS) é aberta no lugar
 * da principal.
 */
public class Activity extends android.app.Activity {

    public static final String EXTRA_PAGE = "core.ui.Activity.PAGE";
    public static final String EXTRA_ARGS = "core.ui.Activity.ARGS";

    /** Visibilidade de cada item no último preparo do menu. */
    private final SparseBooleanArray itemVisibility = new SparseBooleanArray();

    public Profile getUiManager() {
        return Profile.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before start(), because the Profile and its pages reach the screen through
        // CoreConfig.context.
        CoreConfig.context = this;
        CoreConfig.appId = getPackageName();
        // Recriada (rotação, reabertura), a página atual é refeita; na primeira vez, a página
        // pedida espera o fim da inicialização (onInit).
        boolean restoring = getUiManager().isRestoring();
        getUiManager().start();
        if (restoring) { openRequestedPage(); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRequestedPage();
    }

    /**
     * Abre a página pedida no Intent e a consome; false quando não há nenhuma.
     */
    public boolean openRequestedPage() {
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        if (page == null) { return false; }
        Object[] args = (Object[]) getIntent().getSerializableExtra(EXTRA_ARGS);
        // Removing the page makes the request apply only once, so a later recreation does not open
        // it again.
        getIntent().removeExtra(EXTRA_PAGE);
        // A page requested without arguments gets an empty array.
        getUiManager().navigate(page, args == null ? new Object[0] : args);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the Activity really ends; after a recreation such as a rotation the Profile
        // stays.
        if (isFinishing()) { Profile.reset(); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.core_menu, menu);
        // Um menu refeito (invalidate) parte do último preparo; o que a página pediu depois vem por cima.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(itemVisibility.get(item.getItemId(), item.isVisible()));
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The page adjusts the menu first, and the visibility it leaves is what
        // onCreateOptionsMenu brings back.
        getUiManager().getContent().getOptionsMenu().onPrepareMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            itemVisibility.put(menu.getItem(i).getItemId(), menu.getItem(i).isVisible());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Os itens da página têm prioridade sobre os do app; a seta de voltar age como o botão voltar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so the page's back listener applies to it
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        BaseController content = getUiManager().getContent();
        // The page menu is checked before the app menu, so for the same id the page's item wins.
        for (MenuController controller : new MenuController[]{content.getOptionsMenu(), content.getMenu()}) {
            for (MenuController.MenuEntry entry : controller.getItems()) {
                if (entry.getId() == item.getItemId()) {
                    entry.getCallback().onItemSelected(this, item);
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getUiManager().getContent().setContextMenu(menu);
    }

    /**
     * Sem ouvinte de voltar na página atual, a Activity é encerrada.
     */
    @Override
    public void onBackPressed() {
        BaseController.Callback listener = getUiManager().getContent().getBackListener();
        if (listener == null) {
            super.onBackPressed();
        } else {
            listener.onBack(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Profile.PermissionRequest request = getUiManager().getPermissionRequest();
        // A result for another request code, or with no request pending, is ignored.
        if (request == null || request.getRequestCode() != requestCode) { return; }
        // Cleared before the callback runs, so the callback can start a new request.
        getUiManager().setPermissionRequest(null);
        // An empty result, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            request.getCallback().onGranted();
        } else {
            request.getCallback().onDenied();
        }
    }
}
