/*
 * Walks the worker registration flow: from the add screen to the data screen, where nine fields
 * are checked locally and then by the server, and on to the password screen, which registers,
 * imports and logs in. Tests fill fields by position through FIELDS, whose order matches the JOSE
 * values. They submit with the button or the menu item, then read the outcome from the latest
 * toast or dialog and from the name of Profile's current call. Stored records are checked through
 * EmployeeBD, and one test stops the test server to reach the connection error path.
 */
package com.garvinor.fgts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvinor.fgts.mvc.EmployeeBD;
import com.garvinor.fgts.mvc.EmployeeVO;

import core.ui.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

    /**
     * Field ids in the order fill() writes them; JOSE holds one value per field at the same index.
     */
    private static final int[] FIELDS = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4,
            R.id.editText5, R.id.editText6, R.id.editText7, R.id.editText8, R.id.editText9};
    /**
     * A full record the server is expected to accept; tests change single fields from it.
     */
    private static final String[] JOSE = {"13087654328", "JOSE CARLOS PEREIRA", "ANTONIO PEREIRA",
            "LUCIA HELENA PEREIRA", "22/07/1975", "BELO HORIZONTE", "987.654.321-00", "MG-12.345.678",
            "9876 5432 0108"};

    /** Main tile "Saldo" -> employee list -> add (fab) -> the register link. */
    private void openRegisterData(int link) {
        tile(0);
        openRegisterFromList(link);
    }

    /**
     * Opens the add screen with the fab, then taps the given register link on it.
     */
    private void openRegisterFromList(int link) {
        view(R.id.fab).performClick();
        idle();
        view(link).performClick();
        idle();
    }

    private void fill(String... values) {
        // Only the first values.length fields are written, so a short call changes the leading
        // fields and leaves the rest as they were.
        for (int i = 0; i < values.length; i++) {
            ((EditText) view(FIELDS[i])).setText(values[i]);
        }
    }

    /** Taps submit and answers the message it shows (null when none). */
    private String submit() {
        // Both the toast and the dialog records are cleared, so the result and any dialog read
        // afterwards come from this submit.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        view(R.id.coreButtonSubmit).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String page() {
        // Name of the page Profile reports as current, used to tell which screen the flow is on.
        return Profile.getInstance().currentCall().getName();
    }

    private static String dialogText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void warningShowsUntilItsBoxIsTickedAndNotAgainAfterRestart() {
        launch();
        // The dialog record is cleared so the latest dialog is the warning this open shows.
        ShadowAlertDialog.reset();
        openRegisterData(R.id.viewGroup1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.warningTitle), shadowOf(warning).getTitle().toString());
        // Confirming without ticking the box leaves the warning active, so it shows again on the
        // second link.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        activity.onBackPressed();
        idle();
        ShadowAlertDialog.reset();
        openRegisterFromList(R.id.viewGroup2);
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        ((CheckBox) warning.findViewById(R.id.checkBox1)).performClick();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        activity.onBackPressed();
        idle();
        ShadowAlertDialog.reset();
        openRegisterFromList(R.id.viewGroup1);
        assertEquals("employeeRegisterData", page());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        restart();
        ShadowAlertDialog.reset();
        openRegisterData(R.id.viewGroup1);
        assertEquals("employeeRegisterData", page());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dataScreenRefusesABadNisAndEachShortFieldFocusingIt() {
        launch();
        openRegisterData(R.id.viewGroup1);
        assertEquals(activity.getString(R.string.employeeNisEmptyError), submit());
        // An empty NIS is refused, and focus goes to the NIS field.
        assertTrue(view(R.id.editText1).isFocused());
        // A 9-digit and a 12-digit NIS are both refused as invalid. Focus is moved away first, so
        // the check shows that submit puts it back on the NIS field.
        for (String nis : new String[]{"123456789", "130876543281"}) {
            fill(nis);
            view(R.id.editText9).requestFocus();
            assertEquals(activity.getString(R.string.employeeNisInvalidError), submit());
            assertTrue(view(R.id.editText1).isFocused());
        }
        // Each other field in turn gets a 2-character value while the rest hold JOSE. Focus starts
        // on the NIS field, and the refused submit must move it to the short field.
        for (int i = 1; i < FIELDS.length; i++) {
            fill(JOSE);
            ((EditText) view(FIELDS[i])).setText("12");
            view(R.id.editText1).requestFocus();
            assertEquals(activity.getString(R.string.errorFillAllFields), submit());
            assertTrue("campo " + i, view(FIELDS[i]).isFocused());
        }
        assertEquals("employeeRegisterData", page());
    }

    @Test
    public void birthdayMasksAsTyped() {
        launch();
        openRegisterData(R.id.viewGroup1);
        EditText birthday = view(R.id.editText5);
        // Appending digits one at a time runs each through the mask, which adds a slash after the
        // second and fourth digits.
        for (char c : "12345678".toCharArray()) {
            birthday.append(String.valueOf(c));
        }
        assertEquals("12/34/5678", birthday.getText().toString());
    }

    @Test
    public void wrongDataListsEachWrongFieldWithHelp() {
        launch();
        openRegisterData(R.id.viewGroup1);
        fill(JOSE);
        // The father's name and birthday are replaced with values that differ from JOSE, and the
        // server's answer lists both mismatches in one dialog, one paragraph each.
        fill("13087654328", "JOSE CARLOS PEREIRA", "PEDRO PEREIRA", "LUCIA HELENA PEREIRA", "23/07/1975");
        submit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.errorRegisterFields,
                "Nome do pai não confere com o cadastro do NIS.\n\n"
                        + "Data de nascimento não confere com o cadastro do NIS."), dialogText(dialog));
        assertEquals("employeeRegisterData", page());
        // The dialog's neutral button leads to the help page.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("helpView", page());
        assertEquals(activity.getString(R.string.helpTitle), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void matchingDataOpensThePasswordScreenWithTheNisFormatted() {
        launch();
        openRegisterData(R.id.viewGroup1);
        fill(JOSE);
        submit();
        assertEquals("employeeRegisterPassword", page());
        // The password screen shows the 11-digit NIS grouped as 3, 5, 2 and 1 digits.
        assertEquals("130.87654.32-8", text(R.id.editText1));
    }

    @Test
    public void passwordScreenRefusesEachBadPassword() {
        launch();
        openRegisterData(R.id.viewGroup1);
        fill(JOSE);
        submit();
        // Each row holds a password, its confirmation and the expected toast. Empty, 5-character
        // and 9-character passwords are refused, then a 7-character one with an empty or a
        // differing confirmation.
        String[][] cases = {
                {"", "", activity.getString(R.string.employeePasswordEmptyError)},
                {"abc12", "abc12", activity.getString(R.string.employeePasswordInvalidError)},
                {"abcd12345", "abcd12345", activity.getString(R.string.employeePasswordInvalidError)},
                {"nova123", "", activity.getString(R.string.employeeConfirmPasswordEmptyError)},
                {"nova123", "nova124", activity.getString(R.string.employeeConfirmPasswordInvalidError)},
        };
        for (String[] c : cases) {
            ((EditText) view(R.id.editText2)).setText(c[0]);
            ((EditText) view(R.id.editText3)).setText(c[1]);
            assertEquals(c[2], submit());
            assertEquals("employeeRegisterPassword", page());
        }
        // None of the refused cases stores an employee.
        assertEquals(0, new EmployeeBD(new EmployeeVO()).count());
    }

    @Test
    public void goodPasswordRegistersImportsAndThenLogsIn() {
        launch();
        openRegisterData(R.id.viewGroup1);
        fill(JOSE);
        // The NIS is replaced with its formatted form, so the data screen accepts the dotted input
        // too.
        fill("130.87654.32-8");
        submit();
        ((EditText) view(R.id.editText2)).setText("nova123");
        ((EditText) view(R.id.editText3)).setText("nova123");
        ShadowToast.reset();
        // Submit goes through the menu item here, and the flow imports the worker's data and lands
        // on the employer list.
        selectMenuItem(R.id.coreActionSubmit);
        assertEquals("employerList", page());
        assertEquals(activity.getString(R.string.employeeAdded), ShadowToast.getTextOfLatestToast());
        EmployeeVO[] stored = (EmployeeVO[]) new EmployeeBD(new EmployeeVO()).getAll();
        assertEquals(1, stored.length);
        assertEquals("13087654328", stored[0].get("nis").toString());
        assertEquals("JOSE CARLOS PEREIRA", stored[0].get("title").toString());
        assertEquals("R$ 2.045,90", stored[0].get("balance").toString());
        assertTrue(texts(view(R.id.coreViewGroupRoot)).contains("TRANSPORTES RAPIDO SUL LTDA"));

        activity.onBackPressed();
        idle();
        // Logging in again through the add screen with the same NIS and password reports the
        // employee as added but leaves one stored record.
        view(R.id.fab).performClick();
        idle();
        ((EditText) view(R.id.editText1)).setText("13087654328");
        ((EditText) view(R.id.editText2)).setText("nova123");
        assertEquals(activity.getString(R.string.employeeAdded), submit());
        assertEquals("employerList", page());
        assertEquals(1, new EmployeeBD(new EmployeeVO()).count());
    }

    @Test
    public void serverRefusalsShowTheirMessageAndKeepTheScreen() {
        launch();
        openRegisterData(R.id.viewGroup1);
        fill(JOSE);
        // This NIS makes the server answer with a not-found message in a dialog, while the data
        // screen stays open.
        fill("2011234567");
        submit();
        assertEquals("NIS não encontrado no cadastro do FGTS.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("employeeRegisterData", page());

        fill(JOSE);
        submit();
        ((EditText) view(R.id.editText2)).setText("nova123");
        ((EditText) view(R.id.editText3)).setText("nova123");
        // With the server stopped, the password submit fails with a connection error dialog. The
        // screen stays open and nothing is stored.
        server.stop();
        submit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogText(dialog).startsWith("Não foi possível acessar o servidor do FGTS"));
        assertEquals(activity.getString(R.string.errorMessageTitle), shadowOf(dialog).getTitle().toString());
        assertEquals("employeeRegisterPassword", page());
        assertEquals(0, new EmployeeBD(new EmployeeVO()).count());

        // Back from the password screen returns to the data screen, then to the employee list.
        activity.onBackPressed();
        idle();
        assertEquals("employeeRegisterData", page());
        activity.onBackPressed();
        idle();
        assertEquals("employeeList", page());
    }
}
