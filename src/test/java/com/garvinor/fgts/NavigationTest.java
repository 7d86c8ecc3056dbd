/*
 * Drives the app's activity through its main tiles, option menu items, back key and up arrow under
 * Robolectric, and checks which page, title and menu items each step lands on. Each test starts
 * with launch() and moves through pages with the AppTestBase helpers. The private helpers at the
 * bottom read the action bar title, the next started intent and the settings list rows. Intents
 * the app starts are queued on the shadow activity, so each nextStarted() call takes the oldest
 * one not yet read. The permission tests call onRequestPermissionsResult directly to answer the
 * request Profile made.
 */
package com.garvinor.fgts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;

import core.ui.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class NavigationTest extends AppTestBase {

    /**
     * Store link that the rate tile, the rate menu item and the about screen's first button are
     * all expected to open.
     */
    private static final String STORE_PAGE = "market://details?id=com.garvinor.fgts";

    @Test
    public void mainTilesOpenTheirPagesAndRateOpensTheStorePage() {
        launch();
        // Tiles are opened by position, and back() after each page check returns to the grid so
        // the next tile can be tapped.
        tile(0);
        assertNotNull(view(R.id.fab));
        back();
        tile(1);
        assertTrue(texts(view(R.id.tableLayout1)).contains(activity.getString(R.string.calendarBornHeader)));
        back();
        tile(2);
        assertEquals(activity.getString(R.string.helpTitle), title());
        assertTrue(((TableLayout) view(R.id.tableLayout1)).getChildCount() > 0);
        back();
        tile(3);
        assertEquals(activity.getString(R.string.coreActionSettings), title());
        assertNotNull(view(R.id.listView1));
        back();
        tile(4);
        // Tile 4 opens no page of its own; it starts a view intent for the store link.
        assertEquals(STORE_PAGE, nextStarted().getDataString());
    }

    @Test
    public void promotedTileOffersItsStorePageUntilTheAppIsInstalled() {
        launch();
        View tile = tileView(5);
        // Which app tile 5 promotes is read from its label, so the test follows whichever of the
        // two packages the tile shows.
        String pkg = texts(tile).contains(activity.getString(R.string.mainSeguro))
                ? "com.garvinor.segurodesemprego" : "com.garvinor.bolsafamilia";
        tile.performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // While the app is not installed, tapping the tile shows a dialog whose positive button
        // leads to that app's store page.
        assertEquals("Baixar", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + pkg, nextStarted().getDataString());

        // Once the package is registered as installed, the same tile launches the package's Main
        // activity instead of the dialog.
        installApp(pkg);
        tile.performClick();
        idle();
        assertEquals(pkg + ".Main", nextStarted().getComponent().getClassName());
    }

    @Test
    public void startupItemsActOnEveryPageWhereTheyShow() {
        launch();
        tile(2);
        assertStartupItemsAct(activity.getString(R.string.helpTitle));
        back();
        tile(0);
        // The employee list is expected to have an empty action bar title, which
        // assertStartupItemsAct compares against after each back.
        assertStartupItemsAct("");
    }

    @Test
    public void pageItemsActOnlyOnTheirPage() {
        launch();
        tile(2);
        // The share item is expected to be handled on the help page and refused (false) once the
        // grid is showing again.
        assertTrue(selectMenuItem(R.id.coreActionShare));
        assertEquals(activity.getString(R.string.coreSharePopupTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        back();
        assertFalse(selectMenuItem(R.id.coreActionShare));

        tile(0);
        // On the add screen, an empty submit is expected to report the missing NIS through a
        // toast.
        view(R.id.fab).performClick();
        idle();
        assertTrue(selectMenuItem(R.id.coreActionSubmit));
        assertEquals(activity.getString(R.string.employeeNisEmptyError), ShadowToast.getTextOfLatestToast());
        back();
        assertFalse(selectMenuItem(R.id.coreActionSubmit));

        view(R.id.fab).performClick();
        idle();
        // After a worker is added, refresh on the employer list reports its update count through
        // the plural toast for quantity 3.
        addWorker();
        ShadowToast.reset();
        assertTrue(selectMenuItem(R.id.coreActionRefresh));
        assertEquals(activity.getResources().getQuantityString(R.plurals.updateCompanyPlural, 3, 3),
                ShadowToast.getTextOfLatestToast());
        back();
        // The toast record is cleared so the null check proves the refused refresh showed nothing.
        ShadowToast.reset();
        assertFalse(selectMenuItem(R.id.coreActionRefresh));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Remove is handled on the employee list reached by back, and refused once the grid is
        // showing again.
        assertTrue(selectMenuItem(R.id.coreActionRemove));
        back();
        assertFalse(selectMenuItem(R.id.coreActionRemove));
    }

    @Test
    public void eachPageShowsTheMenuItemsItsCodeSays() {
        launch();
        assertShown("main", R.id.coreActionShareToFriend);
        tile(1);
        assertShown("calendar", R.id.coreActionShare);
        back();
        tile(2);
        // The help page carries the same items as the employer pages, except refresh.
        assertShown("help", R.id.coreActionShare, R.id.coreActionRate, R.id.actionHelp, R.id.coreActionSettings,
                R.id.coreActionShareToFriend, R.id.coreActionAbout);
        selectMenuItem(R.id.coreActionAbout);
        // The about and settings pages are expected to show no menu items.
        assertShown("about");
        back();
        selectMenuItem(R.id.coreActionSettings);
        assertShown("settings");
        back();
        back();
        tile(0);
        // The empty employee list shows only the ids in STARTUP.
        assertShown("empty employee list", STARTUP);
        view(R.id.fab).performClick();
        idle();
        assertShown("add", R.id.coreActionSubmit);

        addWorker();
        // Adding a worker sets an action bar subtitle, and the subtitle must be cleared again
        // after the two backs to the employee list.
        assertNotNull(activity.getActionBar().getSubtitle());
        assertShown("employer list", R.id.coreActionShare, R.id.coreActionRefresh, R.id.coreActionRate,
                R.id.actionHelp, R.id.coreActionSettings, R.id.coreActionShareToFriend, R.id.coreActionAbout);
        ((TableLayout) view(R.id.tableLayout1)).getChildAt(0).performClick();
        idle();
        assertShown("employer view", R.id.coreActionShare, R.id.coreActionRefresh, R.id.coreActionRate,
                R.id.actionHelp, R.id.coreActionSettings, R.id.coreActionShareToFriend, R.id.coreActionAbout);
        back();
        back();
        assertNull(activity.getActionBar().getSubtitle());
        assertShown("employee list", STARTUP);
    }

    @Test
    public void backAndUpArrowCallThePageBackListener() {
        launch();
        tile(2);
        selectMenuItem(R.id.coreActionSettings);
        // Back and up from settings both return to help, the page settings was opened from, not to
        // the grid.
        back();
        assertEquals(activity.getString(R.string.helpTitle), title());
        selectMenuItem(R.id.coreActionSettings);
        upArrow();
        assertEquals(activity.getString(R.string.helpTitle), title());
        back();

        tile(0);
        view(R.id.fab).performClick();
        idle();
        // From the add screen, the up arrow returns to the employee list with its fab, and back
        // then reaches the tile grid.
        upArrow();
        assertNotNull(view(R.id.fab));
        back();
        assertNotNull(view(R.id.gridView1));

        // Back from the grid is the only step here that finishes the activity.
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowStoredValuesAndKeepChangesAfterRestart() {
        launch();
        tile(3);
        ListView list = view(R.id.listView1);
        // Rows 0 and 2 are section headers holding one text each; rows 1, 3 and 4 hold the check
        // boxes that checks() reads.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(Arrays.asList(activity.getString(R.string.settingsAutoUpdateHeader)), texts(row(list, 0)));
        assertEquals(Arrays.asList(activity.getString(R.string.settingsNotificationHeader)), texts(row(list, 2)));
        // Default states: row 1 unchecked, rows 3 and 4 checked.
        assertEquals(Arrays.asList(false, true, true), checks(list));

        // Row 1 is toggled through its box and row 4 through its whole row group. After the
        // restart the values read true, true, false, so both changes were stored.
        row(list, 1).findViewById(R.id.checkBox1).performClick();
        row(list, 4).findViewById(R.id.viewGroup1).performClick();
        back();
        // Two backs leave settings and then the grid before the restart.
        back();
        restart();
        tile(3);
        assertEquals(Arrays.asList(true, true, false), checks(view(R.id.listView1)));
    }

    @Test
    public void aboutShowsLogoVersionYearAndItsButtons() throws Exception {
        launch();
        tile(2);
        selectMenuItem(R.id.coreActionAbout);
        assertNotNull(((ImageView) view(R.id.imageView1)).getDrawable());
        // The expected version text is built from the installed package's versionName, so it
        // follows the build being tested.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.coreAboutVersion, version), text(R.id.textView1));
        assertEquals(activity.getString(R.string.coreAboutYear, Calendar.getInstance().get(Calendar.YEAR)),
                text(R.id.textView2));

        // button1 opens the app's store page, button2 a store search for the developer name, and
        // button3 the share chooser.
        view(R.id.button1).performClick();
        assertEquals(STORE_PAGE, nextStarted().getDataString());
        view(R.id.button2).performClick();
        assertEquals("market://search?q=pub:" + activity.getString(R.string.appDeveloperName),
                nextStarted().getDataString());
        view(R.id.button3).performClick();
        assertAppShared(nextStarted());
    }

    @Test
    public void shareWithAFriendOpensATextChooserWithTheAppNameAndAddress() {
        launch();
        // On the main grid, the share-to-friend item is handled directly, with no page opened
        // first.
        assertTrue(selectMenuItem(R.id.coreActionShareToFriend));
        assertAppShared(nextStarted());
    }

    @Test
    public void permissionResultReachesThePendingRequest() {
        launch();
        List<String> answers = new ArrayList<>();
        Profile.PermissionCallback callback = callback(answers);
        Profile.getInstance().requestPermissions(callback, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request holds just the write-storage permission.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The second request is answered with the code captured from the first, and the results
        // reach the callback in order: granted, then denied.
        Profile.getInstance().requestPermissions(callback, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("granted", "denied"), answers);
    }

    @Test
    public void permissionResultsOnlyAnswerTheirOwnRequestOnce() {
        launch();
        List<String> answers = new ArrayList<>();
        Profile.getInstance().requestPermissions(callback(answers), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A result with a different request code leaves the callback untouched.
        activity.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, granted);
        assertEquals(new ArrayList<String>(), answers);
        // An empty grant array counts as a denial. The later grant for the same code adds nothing,
        // because that request was already answered.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertEquals(Arrays.asList("denied"), answers);

        // Once the app holds the permission, the callback fires at once as granted and no new
        // request reaches the activity, so the last recorded request is still the first one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Profile.getInstance().requestPermissions(callback(answers), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Arrays.asList("denied", "granted"), answers);
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void recreatedActivityShowsThePageItShowedBefore() {
        launch();
        tile(0);
        view(R.id.fab).performClick();
        idle();
        // recreate() builds a new activity instance, so the field is reassigned before any view is
        // read from it.
        controller.recreate();
        activity = controller.get();
        idle();
        // After recreation, the add page is back with its title and submit item, and its register
        // link still opens the data screen.
        assertEquals(activity.getString(R.string.employeeAddTitle), title());
        assertTrue(menuItem(R.id.coreActionSubmit).isVisible());
        view(R.id.viewGroup1).performClick();
        idle();
        assertNotNull(view(R.id.editText9));
    }

    private void assertStartupItemsAct(String pageTitle) {
        // Each startup item must be visible, and the page title is the assert message so a failure
        // names the page.
        for (int id : STARTUP) {
            assertTrue(pageTitle, menuItem(id).isVisible());
        }
        assertTrue(selectMenuItem(R.id.coreActionRate));
        assertEquals(STORE_PAGE, nextStarted().getDataString());
        assertTrue(selectMenuItem(R.id.coreActionShareToFriend));
        assertAppShared(nextStarted());
        // Each row pairs a menu item id with the title string its page must show.
        int[][] pages = {{R.id.actionHelp, R.string.helpTitle}, {R.id.coreActionSettings, R.string.coreActionSettings},
                {R.id.coreActionAbout, R.string.coreActionAbout}};
        for (int[] page : pages) {
            assertTrue(selectMenuItem(page[0]));
            assertEquals(activity.getString(page[1]), title());
            // back() must return to the page the item was opened from, checked by that page's
            // title.
            back();
            assertEquals(pageTitle, title());
        }
    }

    private void assertAppShared(Intent chooser) {
        // The share must be a chooser wrapping a plain-text send intent whose text holds both the
        // app name and the app address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(activity.getString(R.string.appName))
                && text.contains(activity.getString(R.string.appUrl)));
    }

    /**
     * Fills the add screen's NIS and password and submits; callers then expect the employer list
     * to be showing.
     */
    private void addWorker() {
        ((EditText) view(R.id.editText1)).setText("12045678905");
        ((EditText) view(R.id.editText2)).setText("abc123");
        view(R.id.coreButtonSubmit).performClick();
        idle();
    }

    /**
     * Records each outcome as "granted" or "denied" in order, so tests can compare whole answer
     * sequences.
     */
    private static Profile.PermissionCallback callback(final List<String> answers) {
        return new Profile.PermissionCallback() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied() {
                answers.add("denied");
            }
        };
    }

    /** Taps the navigation (up) button of the Toolbar the window uses as its action bar. */
    private void upArrow() {
        // The action bar is found by the platform's "action_bar" id, and the last visible
        // ImageButton child is taken as the navigation button; hidden buttons are skipped.
        ViewGroup bar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar", "id", "android"));
        View up = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton && bar.getChildAt(i).isShown()) {
                up = bar.getChildAt(i);
            }
        }
        // Fails with a message, not a NullPointerException, when the page shows no up arrow.
        assertNotNull("no up arrow", up);
        up.performClick();
        idle();
    }

    private void back() {
        // Idles after the back press so posted work finishes before the next check.
        activity.onBackPressed();
        idle();
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(activity.getActionBar().getTitle());
    }

    private Intent nextStarted() {
        // Pops the oldest intent not yet read, so successive calls see the starts in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View row(ListView list, int position) {
        // Builds the row view straight from the adapter with no recycled view, so a row can be
        // read without the list laying it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<Boolean> checks(ListView list) {
        List<Boolean> result = new ArrayList<>();
        // Positions 1, 3 and 4 are the rows with check boxes; rows 0 and 2 are headers.
        for (int position : new int[]{1, 3, 4}) {
            result.add(((CheckBox) row(list, position).findViewById(R.id.checkBox1)).isChecked());
        }
        return result;
    }
}
