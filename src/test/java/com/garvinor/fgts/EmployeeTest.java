/*
 * Tests the worker screens and their storage. It covers the empty and filled lists, add-form
 * validation, login through EmployeeVO.fromCredentials against the local server, removal by row
 * icon and by multi-selection, back navigation and notification clearing. It also checks
 * EmployeeBD, EmployerBD and Database operations directly. UI tests reach the list by tapping tile
 * 0 of the main screen and the add form through the fab. storeWorker seeds rows without the
 * server, while login answers come from the data file loaded in the base class.
 */
package com.garvinor.fgts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvinor.fgts.misc.AppConstants;
import com.garvinor.fgts.mvc.EmployeeBD;
import com.garvinor.fgts.mvc.EmployeeVO;
import com.garvinor.fgts.mvc.EmployerBD;
import com.garvinor.fgts.mvc.EmployerVO;

import com.sun.net.httpserver.HttpServer;

import core.CoreException;
import core.dao.Record;
import core.database.Database;
import core.database.DatabaseConfig;
import core.database.Field;
import core.database.Field.FieldType;
import core.database.Row;
import core.database.TableDefinition;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EmployeeTest extends AppTestBase {

    /**
     * Accepted by the server with password abc123; the list shows it as 120.45678.90-5.
     */
    private static final String MARIA = "12045678905";

    @Test
    public void emptyListShowsTheEmptyLayoutWithTheAddButton() {
        openEmployeeList();
        // With no workers the list view is not in the layout at all, and the empty text takes its
        // place.
        assertNull(view(R.id.listView1));
        assertTrue(texts(view(android.R.id.content)).contains(activity.getString(R.string.employeeListEmpty)));

        view(R.id.fab).performClick();
        assertNotNull(view(R.id.editText1));
        assertEquals(activity.getString(R.string.employeeAddTitle), activity.getActionBar().getTitle());
    }

    @Test
    public void addFormRefusesEachBadFieldWithItsMessageAndFocus() {
        openAddScreen();
        // Each case holds the NIS, password, expected toast and the field that must end up
        // focused. The 9- and 12-digit NIS values are refused, as are the 5- and 9-character
        // passwords. The 11-digit MARIA with the 6-character abc123 passes.
        Object[][] cases = {
            {"", "abc123", R.string.employeeNisEmptyError, R.id.editText1},
            {"120456789", "abc123", R.string.employeeNisInvalidError, R.id.editText1},
            {"120456789051", "abc123", R.string.employeeNisInvalidError, R.id.editText1},
            {MARIA, "", R.string.employeePasswordEmptyError, R.id.editText2},
            {MARIA, "abc12", R.string.employeePasswordInvalidError, R.id.editText2},
            {MARIA, "abc123456", R.string.employeePasswordInvalidError, R.id.editText2},
        };
        for (Object[] c : cases) {
            // Focus is first put on the other field, so isFocused proves the form moved focus to
            // the faulty field rather than leaving it where it was.
            view(c[3].equals(R.id.editText1) ? R.id.editText2 : R.id.editText1).requestFocus();
            type((String) c[0], (String) c[1]);
            view(R.id.coreButtonSubmit).performClick();
            idle();
            assertEquals(activity.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
            assertTrue(Arrays.toString(c), view((Integer) c[3]).isFocused());
        }
        // No refused attempt may leave a stored worker.
        assertEquals(0, new EmployeeBD(new EmployeeVO()).count());
    }

    @Test
    public void goodCredentialsStoreTheWorkerAndOpenItsEmployerList() {
        openAddScreen();
        // The NIS is typed with dots and a dash and must be stored as bare digits, as the nis
        // check below shows.
        type("120.45678.90-5", "abc123");
        // Submitting through the options menu must work like the button.
        selectMenuItem(R.id.coreActionSubmit);

        assertEquals(activity.getString(R.string.employeeAdded), ShadowToast.getTextOfLatestToast());
        EmployeeVO[] stored = (EmployeeVO[]) new EmployeeBD(new EmployeeVO()).getAll();
        assertEquals(1, stored.length);
        assertEquals("MARIA APARECIDA DOS SANTOS", stored[0].get("title").toString());
        assertEquals(MARIA, stored[0].get("nis").toString());
        assertEquals("abc123", stored[0].get("password").toString());
        // The balance and the three employers come from the server's data for this worker.
        assertEquals("R$ 6.053,29", stored[0].get("balance").toString());
        assertEquals(3, new EmployerBD(new EmployerVO().withField("employeeId", stored[0].get("id").getIntValue())).count());
        assertEquals(activity.getString(R.string.employerListTitle), activity.getActionBar().getTitle());
        assertTrue(texts(view(android.R.id.content)).contains("MARIA APARECIDA DOS SANTOS"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageInTheErrorDialog() {
        openAddScreen();
        type(MARIA, "errada1");
        ((EditText) view(R.id.editText2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.errorMessageTitle), shadowOf(dialog).getTitle().toString());
        // The dialog shows the server's refusal text word for word.
        assertEquals("Senha incorreta. Confira a senha cadastrada para este NIS.",
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        assertEquals(0, new EmployeeBD(new EmployeeVO()).count());
        // The add form stays open after the error.
        assertNotNull(view(R.id.editText1));
    }

    @Test
    public void listShowsWorkersNewestOpenedFirstWithNisAndTimeAgo() {
        launch();
        int now = now();
        // timeLastOn values of 3 days, 2 hours and 10 minutes ago put the rows newest first. The
        // 11-digit NIS values appear formatted, while the 10-digit one is shown as stored.
        storeWorker("ANA PAULA FERREIRA LIMA", "20112345675", now - 3 * 24 * 60 * 60);
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, now - 2 * 60 * 60);
        storeWorker("JOSE CARLOS PEREIRA", "1308765432", now - 10 * 60);
        openEmployeeList();

        assertEquals(activity.getString(R.string.employeeListTitle), activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("JOSE CARLOS PEREIRA", "1308765432", "Há 10 minutos"), texts(row(0)));
        assertEquals(Arrays.asList("MARIA APARECIDA DOS SANTOS", "120.45678.90-5", "Há 2 horas"), texts(row(1)));
        assertEquals(Arrays.asList("ANA PAULA FERREIRA LIMA", "201.12345.67-5", "Há 3 dias"), texts(row(2)));

        // Tapping a row opens that worker's employer list.
        row(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.employerListTitle), activity.getActionBar().getTitle());
        assertTrue(texts(view(android.R.id.content)).contains("MARIA APARECIDA DOS SANTOS"));
    }

    @Test
    public void bannerOffersThePisAppUnlessItIsInstalled() {
        launch();
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, 0);
        openEmployeeList();
        assertEquals(View.VISIBLE, view(R.id.viewGroup2).getVisibility());
        List<String> ads = Arrays.asList(activity.getResources().getStringArray(R.array.pisAd));
        assertTrue(ads.contains(text(R.id.textView1)));
        view(R.id.viewGroup2).performClick();
        // Tapping the banner opens the store page of that package.
        assertEquals("market://details?id=com.garvinor.pis",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The banner state is decided when the list opens, so the test goes back to the main
        // screen and reopens the list after installing.
        installApp("com.garvinor.pis");
        activity.onBackPressed();
        tile(0);
        assertEquals(View.GONE, view(R.id.viewGroup2).getVisibility());
    }

    @Test
    public void rowRemoveIconAsksThenRemovesTheWorker() {
        launch();
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, 0);
        openEmployeeList();

        // viewGroup1 inside a row is its remove icon. Removing one worker asks with
        // removeConfirmAdditional, while removing a selection uses removeConfirm.
        row(0).findViewById(R.id.viewGroup1).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.removeConfirmAdditional), shadowOf(dialog).getMessage().toString());
        // Nothing is removed before the answer.
        assertEquals(1, new EmployeeBD(new EmployeeVO()).count());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, new EmployeeBD(new EmployeeVO()).count());
        assertEquals(activity.getString(R.string.removeOk), ShadowToast.getTextOfLatestToast());
        // Removing the last worker brings back the empty layout without a list.
        assertNull(view(R.id.listView1));
    }

    @Test
    public void longPressSelectsRowsAndRemovesTheSelectedAfterAsking() {
        launch();
        // Ascending timeLastOn values give the row order JOSE, MARIA, ANA, which the selection
        // steps below rely on.
        storeWorker("ANA PAULA FERREIRA LIMA", "20112345675", 100);
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, 200);
        storeWorker("JOSE CARLOS PEREIRA", "13087654328", 300);
        openEmployeeList();
        // Checkboxes stay hidden until a selection starts.
        assertEquals(View.GONE, row(0).findViewById(R.id.checkBox1).getVisibility());
        assertShown("employee list", STARTUP);

        // A long press on row 1 selects MARIA. The title turns into the count and the
        // activity-level viewGroup1 bar with the select-all box appears.
        row(1).performLongClick();
        idle();
        assertEquals("1", activity.getActionBar().getTitle());
        assertEquals(View.VISIBLE, view(R.id.viewGroup1).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.checkBox1).getVisibility());
        assertTrue(((CheckBox) row(1).findViewById(R.id.checkBox1)).isChecked());
        assertFalse(((CheckBox) row(0).findViewById(R.id.checkBox1)).isChecked());
        assertShown("selection", R.id.coreActionRemove, R.id.coreActionRate, R.id.actionHelp,
                R.id.coreActionSettings, R.id.coreActionShareToFriend, R.id.coreActionAbout);

        // The checkbox of row 2 adds ANA to the selection, giving a count of 2.
        row(2).findViewById(R.id.checkBox1).performClick();
        assertEquals("2", activity.getActionBar().getTitle());
        CheckBox selectAll = view(R.id.viewGroup1).findViewById(R.id.checkBox1);
        selectAll.performClick();
        assertEquals("3", activity.getActionBar().getTitle());
        // A second tap on select-all clears every row and leaves selection mode.
        selectAll.performClick();
        assertEquals(activity.getString(R.string.employeeListTitle), activity.getActionBar().getTitle());
        assertEquals(View.GONE, view(R.id.viewGroup1).getVisibility());

        // Each long press adds its row, so JOSE and ANA are selected and MARIA is kept.
        row(0).performLongClick();
        row(2).performLongClick();
        selectMenuItem(R.id.coreActionRemove);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.removeConfirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        EmployeeVO[] left = (EmployeeVO[]) new EmployeeBD(new EmployeeVO()).getAll();
        assertEquals(1, left.length);
        assertEquals(MARIA, left[0].get("nis").toString());
        // The adapter is refreshed to the one remaining row.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(activity.getString(R.string.removeOk), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClearsTheSelectionFirstThenGoesToMain() {
        launch();
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, 0);
        openEmployeeList();
        row(0).performLongClick();

        // The first back only clears the selection and keeps the list.
        activity.onBackPressed();
        idle();
        assertShown("employee list after the selection", STARTUP);
        assertNotNull(view(R.id.listView1));
        assertEquals(activity.getString(R.string.employeeListTitle), activity.getActionBar().getTitle());
        assertFalse(((CheckBox) row(0).findViewById(R.id.checkBox1)).isChecked());

        // The second back returns to the main grid without finishing the Activity.
        activity.onBackPressed();
        idle();
        assertNotNull(view(R.id.gridView1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openingTheListClearsTheAppsNotifications() {
        launch();
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, 0);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test posts a notification with id 7 itself; opening the list must cancel it too.
        manager.notify(7, new Notification.Builder(activity).setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("FGTS").build());
        assertEquals(1, shadowOf(manager).size());

        openEmployeeList();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void importerTurnsEveryRefusalIntoAReadableMessage() throws Exception {
        launch();
        // Unknown NIS, wrong password and a NIS without a password each map to their own message.
        assertRefused("99999999999", "abc123", "NIS não encontrado no cadastro do FGTS.");
        assertRefused(MARIA, "errada1", "Senha incorreta. Confira a senha cadastrada para este NIS.");
        assertRefused("13087654328", "abc123", "Este NIS ainda não tem senha cadastrada. Cadastre uma nova senha.");
        // With the server stopped, the connection message is expected.
        server.stop();
        assertRefused(MARIA, "abc123",
                "Não foi possível acessar o servidor do FGTS. Verifique sua conexão e tente novamente.");
        // A server whose every answer points back at itself.
        HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loop.createContext("/", exchange -> {
            // serverUrl is read when a request arrives, after it already points here, so every
            // answer redirects to this same server. The answer has no body.
            exchange.getResponseHeaders().add("Location", AppConstants.serverUrl + "login");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        loop.start();
        AppConstants.serverUrl = "http://127.0.0.1:" + loop.getAddress().getPort() + "/";
        assertRefused(MARIA, "abc123",
                "Não foi possível acessar o servidor do FGTS. Verifique sua conexão e tente novamente.");
        loop.stop(0);
        // None of the refusals stored a worker or an employer.
        assertEquals(0, new EmployeeBD(new EmployeeVO()).count());
        assertEquals(0, new EmployerBD(new EmployerVO()).count());
    }

    @Test
    public void reLoginUpdatesTheStoredWorkerAndItsEmployers() {
        launch();
        EmployeeVO first = EmployeeVO.fromCredentials(MARIA, "abc123");
        // The stored balance, timeUpdate and one employer's balance are overwritten so the second
        // login shows which values it refreshes.
        new EmployeeBD(new EmployeeVO().withField("id", first.get("id").getIntValue())
                .withField("balance", "R$ 1,00").withField("timeUpdate", 5)).update();
        Record padaria = new EmployerBD(new EmployerVO().withField("fgtsAccount", "00000123456789")).getAll()[0];
        new EmployerBD(new EmployerVO().withField("id", padaria.get("id").getIntValue())
                .withField("balance", "R$ 1,00")).update();

        EmployeeVO again = EmployeeVO.fromCredentials(MARIA, "abc123");
        int now = now();

        EmployeeVO[] stored = (EmployeeVO[]) new EmployeeBD(new EmployeeVO()).getAll();
        assertEquals(1, stored.length);
        // The same id proves the second login updated the row instead of inserting one.
        assertEquals(first.get("id").getIntValue(), again.get("id").getIntValue());
        assertEquals("R$ 6.053,29", stored[0].get("balance").toString());
        assertTrue(Math.abs(now - stored[0].get("timeUpdate").getIntValue()) < 60);
        Record[] padarias = new EmployerBD(new EmployerVO().withField("fgtsAccount", "00000123456789")).getAll();
        assertEquals(1, padarias.length);
        // The employer is matched by its FGTS account: it keeps its id, gets the server's balance
        // back, and the total stays at 3.
        assertEquals(padaria.get("id").getIntValue(), padarias[0].get("id").getIntValue());
        assertEquals("R$ 4.210,37", padarias[0].get("balance").toString());
        assertEquals(3, new EmployerBD(new EmployerVO()).count());

        // A second worker adds one worker and one employer, giving 2 and 4.
        EmployeeVO ana = EmployeeVO.fromCredentials("20112345675", "senha12");
        assertEquals("R$ 0,00", ana.get("balance").toString());
        assertEquals(2, new EmployeeBD(new EmployeeVO()).count());
        assertEquals(4, new EmployerBD(new EmployerVO()).count());
    }

    @Test
    public void employerSaveInsertsThenUpdatesWithWorkedOutFields() {
        launch();
        // The pendencies text holds two entries separated by a blank line, so totalPendencies
        // becomes 2. admissionDate is day/month/year: 02/05/2014 is May 2, read in the default
        // time zone and stored as seconds.
        EmployerVO employer = new EmployerVO().withField("employeeId", 1).withField("title", "PADARIA")
                .withField("fgtsAccount", "1").withField("admissionDate", "02/05/2014")
                .withField("pendencies", "Competência 11/2013\n\nCompetência 12/2013\n");
        // The first save inserts and writes the new id back into the same object, so the next save
        // updates that row.
        assertTrue(new EmployerBD(employer).save());
        int id = employer.get("id").getIntValue();
        Record stored = new EmployerBD(new EmployerVO()).getAll()[0];
        assertEquals(id, stored.get("id").getIntValue());
        assertEquals(2, stored.get("totalPendencies").getIntValue());
        assertEquals(new GregorianCalendar(2014, Calendar.MAY, 2).getTimeInMillis() / 1000,
                stored.get("admissionTime").getIntValue());

        // Empty pendencies and an empty admission date both produce 0.
        employer.withField("title", "PADARIA NOVA").withField("pendencies", "").withField("admissionDate", "");
        assertTrue(new EmployerBD(employer).save());
        Record[] all = new EmployerBD(new EmployerVO()).getAll();
        assertEquals(1, all.length);
        assertEquals("PADARIA NOVA", all[0].get("title").toString());
        assertEquals(0, all[0].get("totalPendencies").getIntValue());
        assertEquals(0, all[0].get("admissionTime").getIntValue());
    }

    @Test
    public void delegateWritesChecksAndRemovesOnlyItsOwnRow() {
        launch();
        storeWorker("ANA PAULA FERREIRA LIMA", "20112345675", 1);
        storeWorker("MARIA APARECIDA DOS SANTOS", MARIA, 2);
        Record[] all = new EmployeeBD(new EmployeeVO()).getAll();
        assertEquals(2, all.length);
        int ana = all[0].get("id").getIntValue();
        int maria = all[1].get("id").getIntValue();

        // hasMatchingRow matches on the fields set in the object; exists looks the row up by id.
        assertTrue(new EmployeeBD(new EmployeeVO().withField("nis", MARIA)).hasMatchingRow());
        assertFalse(new EmployeeBD(new EmployeeVO().withField("nis", "1")).hasMatchingRow());
        assertTrue(new EmployeeBD(new EmployeeVO().withField("id", maria)).exists());
        assertEquals(2, new EmployeeBD(new EmployeeVO()).count());

        // Only the given field changes; the row count stays the same.
        assertTrue(new EmployeeBD(new EmployeeVO().withField("id", ana).withField("balance", "R$ 9,00")).update());
        assertEquals("R$ 9,00", stored(ana).get("balance").toString());
        assertEquals(2, new EmployeeBD(new EmployeeVO()).count());

        // Delete removes only the row with that id.
        assertTrue(new EmployeeBD(new EmployeeVO().withField("id", ana)).delete());
        all = new EmployeeBD(new EmployeeVO()).getAll();
        assertEquals(1, all.length);
        assertEquals(maria, all[0].get("id").getIntValue());
    }

    @Test
    public void databaseKeepsEachColumnTypeWholeAndTruncatesATableWithoutAutoincrement() {
        launch();
        // The primary key has no autoincrement, and each of the four column types is checked
        // separately.
        TableDefinition table = new TableDefinition("sample", new Field("id", FieldType.INTEGER).setPrimaryKey(true),
                new Field("time", FieldType.INTEGER), new Field("data", FieldType.BLOB), new Field("code", FieldType.NUMERIC));
        Database db = Database.getInstance(new DatabaseConfig(activity, null, "sample", 1).addTables(table));
        byte[] data = {0, 1, (byte) 200};
        // The time value exceeds the int range, and the blob holds a byte above 127. Both must
        // come back unchanged.
        assertTrue(db.withTable(table).insert(new Row().addField(new Field("id", 1)).addField(new Field("time", 4102444800000L))
                .addField(new Field("data", data)).addField(new Field("code", 42))));

        Field[] row = db.withTable(table).query(new String[] { "id", "time", "data", "code" })[0].getFields();
        assertEquals("4102444800000", row[1].toString());
        assertTrue(Arrays.equals(data, (byte[]) row[2].getValue()));
        assertEquals("42", row[3].toString());
        // Writing the blob field back by update must keep its bytes.
        assertTrue(db.withTable(table).where("id = 1").update(new Field[] { row[2] }));
        assertTrue(Arrays.equals(data, (byte[]) db.withTable(table).query(new String[] { "data" })[0].getFields()[0].getValue()));

        // Truncating a table without autoincrement still empties it.
        db.withTable(table).truncate();
        assertEquals(0, db.withTable(table).count());
    }

    /**
     * Passes only when fromCredentials throws a CoreException carrying exactly this message; if it
     * returns, the test fails.
     */
    private void assertRefused(String nis, String password, String message) {
        try {
            EmployeeVO.fromCredentials(nis, password);
            fail("aceitou " + nis);
        } catch (CoreException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Inserts directly without the server, with password abc123 and the same value for timeUpdate
     * and timeLastOn.
     */
    private void storeWorker(String title, String nis, int timeLastOn) {
        new EmployeeBD(new EmployeeVO().withField("title", title).withField("nis", nis)
                .withField("password", "abc123").withField("balance", "R$ 0,00")
                .withField("timeUpdate", timeLastOn).withField("timeLastOn", timeLastOn)).insert();
    }

    /**
     * Launches only when no Activity exists yet, so tests that stored workers after their own
     * launch keep it. Tile 0 opens the employee list.
     */
    private void openEmployeeList() {
        if (activity == null) {
            launch();
        }
        tile(0);
    }

    private void openAddScreen() {
        openEmployeeList();
        view(R.id.fab).performClick();
        idle();
    }

    private void type(String nis, String password) {
        ((EditText) view(R.id.editText1)).setText(nis);
        ((EditText) view(R.id.editText2)).setText(password);
    }

    private ListView list() {
        return view(R.id.listView1);
    }

    /**
     * Builds a fresh view from the adapter with no recycled view, so it reflects the adapter's
     * current data.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }
}
