package com.garvinor.fgts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmployerTest extends AppTestBase {

    private static final String MARIA = "12045678905";
    private static final String ANA = "20112345675";
    private static final String[] SIGNATURES = {
        "Enviado pelo app FGTS -> https://play.google.com/store/apps/details?id=com.garvinor.fgts",
        "Conheça os apps de Garvinor -> https://play.google.com/store/apps/developer?id=Garvinor"
    };

    @Test
    public void employerListShowsTheWorkerAndItsEmployersByStatusThenNewestAdmission() throws Exception {
        // The server answers the employers oldest admission first, active last.
        serve(data -> swap(data, "PADARIA BOM PAO LTDA", "CONSTRUTORA ALVORADA S/A"));
        int id = openEmployerList(MARIA, "abc123");

        View header = view(R.id.viewGroup1);
        assertEquals("MARIA APARECIDA DOS SANTOS", text(header, R.id.textView1));
        assertEquals("120.45678.90-5", text(header, R.id.textView2));
        assertEquals("R$ 6.053,29", text(header, R.id.textView3));
        assertEquals(View.VISIBLE, header.findViewById(R.id.viewGroup3).getVisibility());
        assertEquals("Contas do FGTS", activity.getActionBar().getTitle());
        assertEquals("Atualizado agora", activity.getActionBar().getSubtitle());
        assertEquals(View.GONE, view(R.id.viewGroup2).getVisibility());

        List<View> rows = employerRows();
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "PADARIA BOM PAO LTDA", "Ativa", "02/05/2014", "07/04/2017", "R$ 4.210,37", null);
        assertRow(rows.get(1), "MERCADO CENTRAL & FILHOS LTDA", "Inativa", "10/01/2010", "10/03/2017", "R$ 1.530,12",
                "2 pendências");
        assertRow(rows.get(2), "CONSTRUTORA ALVORADA S/A", "Inativa", "05/03/2007", "10/03/2017", "R$ 312,80", null);
        assertEquals(activity.getColor(R.color.statusActive),
                ((TextView) rows.get(0).findViewById(R.id.textView2)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.statusInactive),
                ((TextView) rows.get(1).findViewById(R.id.textView2)).getCurrentTextColor());

        assertTrue(now() - stored(id).get("timeLastOn").getIntValue() < 5);
    }

    @Test
    public void zeroBalanceHidesTheTotalAndNoEmployersShowsItsViewAndRefreshSaysNone() throws Exception {
        serve(data -> data.replaceAll("<employer title=\"LOJAS BELA VISTA LTDA\"[\\s\\S]*?</employer>", ""));
        openEmployerList(ANA, "senha12");

        assertEquals(View.GONE, view(R.id.viewGroup1).findViewById(R.id.viewGroup3).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.viewGroup2).getVisibility());
        assertEquals(0, employerRows().size());

        selectMenuItem(R.id.coreActionRefresh);
        assertEquals("Nenhuma empresa atualizada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnEmployerOpensItsHistoryTabAndBackWalksBackToTheEmployeeList() throws Exception {
        openEmployerList(MARIA, "abc123");
        employerRows().get(1).performClick();
        idle();
        tab("Detalhes").performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertEquals("Contas do FGTS", activity.getActionBar().getTitle());

        employerRows().get(2).performClick();
        idle();
        assertEquals("CONSTRUTORA ALVORADA S/A", text(view(R.id.viewGroup1), R.id.textView3));
        assertEquals(Arrays.asList("Extrato"), markedTabs());

        activity.onBackPressed();
        idle();
        assertEquals("Contas do FGTS", activity.getActionBar().getTitle());
        assertEquals("MARIA APARECIDA DOS SANTOS", text(view(R.id.viewGroup1), R.id.textView1));

        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.employeeListTitle), activity.getActionBar().getTitle());
        assertTrue(view(R.id.listView1) instanceof ListView);
    }

    @Test
    public void refreshFetchesTheEmployersAgainAndShowsTheNewData() throws Exception {
        launch();
        int id = login(MARIA, "abc123");
        setTimeUpdate(id, now() - 2 * 60 * 60);
        openFromMain();
        assertEquals("Atualizado há 2 horas", activity.getActionBar().getSubtitle());

        serve(data -> data.replace("balance=\"R$ 4.210,37\"", "balance=\"R$ 4.500,00\""));
        selectMenuItem(R.id.coreActionRefresh);

        assertEquals("3 empresas atualizadas", ShadowToast.getTextOfLatestToast());
        assertEquals("Atualizado agora", activity.getActionBar().getSubtitle());
        assertEquals("R$ 6.342,92", text(view(R.id.viewGroup1), R.id.textView3));
        List<View> rows = employerRows();
        assertEquals(3, rows.size());
        assertEquals("R$ 4.500,00", text(rows.get(0), R.id.textView4));
    }

    @Test
    public void aListSyncedADayAgoRefreshesByItselfWhenConnectedInWorkingHours() throws Exception {
        setClock(Calendar.MONDAY, 10);
        launch();
        int id = login(MARIA, "abc123");
        setTimeUpdate(id, now() - 24 * 60 * 60);
        openFromMain();

        assertEquals("3 empresas atualizadas", ShadowToast.getTextOfLatestToast());
        assertTrue(now() - timeUpdate(id) < 5);
        assertEquals("Atualizado agora", activity.getActionBar().getSubtitle());
    }

    @Test
    public void aListRefreshesByItselfOnlyOnceADayOldOnAConnectionInWorkingHours() throws Exception {
        launch();
        int id = login(MARIA, "abc123");
        openFromMain();

        int almostADay = now() - 24 * 60 * 60 + 60;
        setClock(Calendar.MONDAY, 10);
        assertFalse(reopenRefreshes(id, almostADay));
        int aDay = now() - 24 * 60 * 60;
        setClock(Calendar.SATURDAY, 10);
        assertFalse(reopenRefreshes(id, aDay));
        setClock(Calendar.MONDAY, 18);
        assertFalse(reopenRefreshes(id, aDay));
        setClock(Calendar.MONDAY, 7);
        assertFalse(reopenRefreshes(id, aDay));
        setClock(Calendar.FRIDAY, 17);
        assertTrue(reopenRefreshes(id, aDay));

        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        setClock(Calendar.MONDAY, 10);
        assertFalse(reopenRefreshes(id, aDay));
        // A device without Wi-Fi has no Wi-Fi network info at all.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(reopenRefreshes(id, aDay));
    }

    @Test
    public void subtitleTellsHowLongAgoTheLastSyncWas() throws Exception {
        setClock(Calendar.SUNDAY, 10);
        launch();
        int id = login(MARIA, "abc123");
        openFromMain();
        int[] ages = {60, 5 * 60, 90 * 60, 5 * 60 * 60, 30 * 60 * 60, 3 * 24 * 60 * 60, 10 * 24 * 60 * 60,
                40 * 24 * 60 * 60, 400 * 24 * 60 * 60};
        String[] shown = {"agora", "há 5 minutos", "há 1 hora", "há 5 horas", "há 1 dia", "há 3 dias",
                "há 1 semana", "há 1 mês", "há 1 ano"};
        for (int i = 0; i < ages.length; i++) {
            setTimeUpdate(id, now() - ages[i]);
            reopen();
            assertEquals("Atualizado " + shown[i], activity.getActionBar().getSubtitle());
        }
    }

    @Test
    public void refreshThatFailsShowsWhyAndKeepsTheStoredData() throws Exception {
        openEmployerList(MARIA, "abc123");

        serve(data -> data.replace("password=\"abc123\"", "password=\"outra1\""));
        selectMenuItem(R.id.coreActionRefresh);
        assertEquals("Senha incorreta. Confira a senha cadastrada para este NIS.", ShadowToast.getTextOfLatestToast());

        server.stop();
        selectMenuItem(R.id.coreActionRefresh);
        assertEquals("Não foi possível acessar o servidor do FGTS. Verifique sua conexão e tente novamente.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, employerRows().size());
        assertEquals("R$ 6.053,29", text(view(R.id.viewGroup1), R.id.textView3));
    }

    @Test
    public void employerViewShowsItsTabsAndTheHistoryTable() throws Exception {
        serve(data -> data.replace("10/02/2017;CREDITO DE JAM 0,002466;R$ 3,76",
                "10/02/2017;CREDITO DE JAM 0,002466;R$ 3,76\n01/02/2017;LINHA SEM VALOR"));
        openEmployerList(MARIA, "abc123");
        employerRows().get(1).performClick();
        idle();

        assertEquals(Arrays.asList("Extrato", "Detalhes", "Pendências"), texts(view(R.id.coreViewGroupTab)));
        assertEquals(Arrays.asList("Extrato"), markedTabs());
        assertFalse(tab("Extrato").hasOnClickListeners());

        View resume = view(R.id.viewGroup1);
        assertEquals("MARIA APARECIDA DOS SANTOS", text(resume, R.id.textView1));
        assertEquals("120.45678.90-5", text(resume, R.id.textView2));
        assertEquals("MERCADO CENTRAL & FILHOS LTDA", text(resume, R.id.textView3));
        assertEquals("Inativa", text(resume, R.id.textView4));
        assertEquals("10/01/2010", text(resume, R.id.textView5));
        assertEquals("R$ 1.530,12", text(resume, R.id.textView6));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(resume, R.id.textView7));

        List<List<String>> lines = tableLines();
        assertEquals(Arrays.asList("Data", "Descrição", "Valor"), lines.get(0));
        assertEquals(Arrays.asList(
                Arrays.asList("10/03/2017", "CREDITO DE JAM 0,002466", "R$ 3,77"),
                Arrays.asList("10/02/2017", "CREDITO DE JAM 0,002466", "R$ 3,76"),
                Arrays.asList("28/02/2014", "DEPOSITO RESCISORIO", "R$ 98,40")), lines.subList(1, lines.size()));

        tab("Pendências").performClick();
        idle();
        assertEquals(Arrays.asList("Pendências"), markedTabs());
        lines = tableLines();
        assertEquals(3, lines.size());
        assertEquals(Arrays.asList(Arrays.asList("Competência 11/2013 sem depósito"),
                Arrays.asList("Competência 12/2013 sem depósito")), lines.subList(1, 3));
        assertEquals("MERCADO CENTRAL & FILHOS LTDA", text(view(R.id.viewGroup1), R.id.textView3));
    }

    @Test
    public void employerViewDetailsShowEveryFieldAndHideTheEmptyOnes() throws Exception {
        openEmployerList(MARIA, "abc123");
        employerRows().get(2).performClick();
        idle();
        assertEquals(Arrays.asList("Extrato", "Detalhes"), texts(view(R.id.coreViewGroupTab)));

        tab("Detalhes").performClick();
        idle();
        assertEquals(Arrays.asList("Detalhes"), markedTabs());
        View details = view(R.id.viewGroup1);
        String[] expected = {"MARIA APARECIDA DOS SANTOS", "120.45678.90-5", "CONSTRUTORA ALVORADA S/A",
                "45.678.901/0001-23", "1234567/001-SP", "FGTS", "MG", "Inativa", "4123", "01", "00000456789012",
                "05/03/2007", "30/11/2009", "05/03/2007", "3%", "", "R$ 312,80",
                new SimpleDateFormat("dd/MM/yyyy").format(new Date())};
        for (int i = 0; i < expected.length; i++) {
            TextView field = details.findViewById(textViewId(i + 1));
            assertEquals(expected[i], field.getText().toString());
            assertEquals(expected[i].isEmpty() ? View.GONE : View.VISIBLE, ((View) field.getParent()).getVisibility());
        }
        assertEquals(0, ((ViewGroup) view(R.id.viewGroup2)).getChildCount());
    }

    @Test
    public void refreshOnTheEmployerViewShowsItsMessageAndRedraws() throws Exception {
        openEmployerList(MARIA, "abc123");
        employerRows().get(0).performClick();
        idle();
        tab("Detalhes").performClick();
        idle();

        serve(data -> data.replace("balance=\"R$ 4.210,37\"", "balance=\"R$ 4.500,00\""));
        selectMenuItem(R.id.coreActionRefresh);

        assertEquals("Empresa atualizada", ShadowToast.getTextOfLatestToast());
        assertEquals("R$ 4.500,00", text(view(R.id.viewGroup1), R.id.textView17));
        assertEquals(Arrays.asList("Detalhes"), markedTabs());
    }

    @Test
    public void employerListSharesItsSummaryAsTextAndItsScreenAsImage() throws Exception {
        openEmployerList(MARIA, "abc123");

        share(0);
        assertSharedText("Minhas contas do FGTS", "MARIA APARECIDA DOS SANTOS\n"
                + "PIS/PASEP: 120.45678.90-5\n"
                + "Saldo total: R$ 6.053,29\n\n"
                + "PADARIA BOM PAO LTDA\nSituação: Ativa\nAdmissão: 02/05/2014\nSaldo: R$ 4.210,37\n\n"
                + "MERCADO CENTRAL & FILHOS LTDA\nSituação: Inativa\nAdmissão: 10/01/2010\nSaldo: R$ 1.530,12\n\n"
                + "CONSTRUTORA ALVORADA S/A\nSituação: Inativa\nAdmissão: 05/03/2007\nSaldo: R$ 312,80");

        assertSharedImage();
    }

    @Test
    public void employerViewSharesTheTabTextAndItsScreenAsImage() throws Exception {
        openEmployerList(MARIA, "abc123");
        employerRows().get(0).performClick();
        idle();

        share(0);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertSharedText("Conta do FGTS", "Nome: MARIA APARECIDA DOS SANTOS\n"
                + "PIS/PASEP: 120.45678.90-5\n"
                + "Empresa: PADARIA BOM PAO LTDA\n"
                + "Situação: Ativa\n"
                + "Admissão: 02/05/2014\n"
                + "Saldo: R$ 4.210,37\n"
                + "Atualizado em: " + today + "\n\n"
                + "Data;Descrição;Valor\n"
                + "07/04/2017;DEPOSITO MARCO/2017;R$ 136,80\n"
                + "10/03/2017;CREDITO DE JAM 0,002466;R$ 9,97\n"
                + "07/03/2017;DEPOSITO FEVEREIRO/2017;R$ 136,80\n"
                + "07/02/2017;DEPOSITO JANEIRO/2017;R$ 136,80");

        tab("Detalhes").performClick();
        idle();
        share(0);
        assertSharedText("Conta do FGTS", "Nome: MARIA APARECIDA DOS SANTOS\n"
                + "PIS/PASEP: 120.45678.90-5\n"
                + "Empresa: PADARIA BOM PAO LTDA\n"
                + "Inscrição da empresa: 12.345.678/0001-90\n"
                + "Carteira de trabalho: 1234567/001-SP\n"
                + "Tipo de conta: FGTS\n"
                + "Base da conta: SP\n"
                + "Situação: Ativa\n"
                + "Código do local: 7057\n"
                + "Categoria: 01\n"
                + "Conta FGTS: 00000123456789\n"
                + "Admissão: 02/05/2014\n"
                + "Movimentação: 10/04/2017\n"
                + "Opção: 02/05/2014\n"
                + "Taxa de juros: 3%\n"
                + "Valor para fins rescisórios: R$ 0,00\n"
                + "Saldo: R$ 4.210,37\n"
                + "Atualizado em: " + today);

        assertSharedImage();
    }

    @Test
    public void imageShareWithoutTheStoragePermissionSharesNothingAndPutsTheScreenBack() throws Exception {
        openEmployerList(MARIA, "abc123");
        ScrollView scroll = (ScrollView) view(R.id.coreViewGroupRoot).getParent();

        share(1);
        idleFor(250);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(1000);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(scroll.isFillViewport());
        assertEquals(0, ((ViewGroup) view(R.id.coreViewGroupSignature)).getChildCount());
    }

    // Share as image from the current page: the popup's image item, the storage permission granted
    // through the app's own request, the capture of the screen root with the signature.
    private void assertSharedImage() throws Exception {
        View root = view(R.id.coreViewGroupRoot);
        ScrollView scroll = (ScrollView) root.getParent();
        assertTrue(scroll.isFillViewport());
        share(1);
        ViewGroup signature = view(R.id.coreViewGroupSignature);
        assertEquals(1, signature.getChildCount());
        String signed = text(signature, R.id.textView1) + " -> " + text(signature, R.id.textView2);
        assertTrue(signed, Arrays.asList(SIGNATURES).contains(signed));

        idleFor(250);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(scroll.isFillViewport());

        idleFor(250);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar imagem", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", sent.getType());
        byte[] picture = Files.readAllBytes(Paths.get(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        Bitmap shot = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(root.getWidth(), shot.getWidth());
        assertEquals(root.getHeight(), shot.getHeight());
        int corner = shot.getPixel(2, 2);
        assertTrue(Integer.toHexString(corner), Math.abs(Color.red(corner) - 0xE1) < 12
                && Math.abs(Color.green(corner) - 0xF5) < 12 && Math.abs(Color.blue(corner) - 0xFE) < 12);

        idleFor(1000);
        assertTrue(scroll.isFillViewport());
        assertEquals(0, signature.getChildCount());
    }

    private void assertSharedText(String subject, String body) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(subject, sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String message = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith(body + "\n-\n"));
        assertTrue(message, Arrays.asList(SIGNATURES).contains(message.substring(body.length() + 3)));
    }

    /** The share menu item, then the popup's item: 0 as text, 1 as image. */
    private void share(int item) {
        selectMenuItem(R.id.coreActionShare);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Como texto", "Como imagem"), Arrays.asList(
                popup.getListView().getAdapter().getItem(0).toString(), popup.getListView().getAdapter().getItem(1).toString()));
        shadowOf(popup).clickOnItem(item);
        idle();
    }

    /** Launches the app, stores the worker and opens its employer list from the main screen. */
    private int openEmployerList(String nis, String password) {
        launch();
        int id = login(nis, password);
        openFromMain();
        return id;
    }

    private void openFromMain() {
        tile(0);
        ListView workers = view(R.id.listView1);
        workers.getAdapter().getView(0, null, workers).performClick();
        idle();
    }

    /** Back to the employee list and into the employer list again. */
    private void reopen() {
        activity.onBackPressed();
        idle();
        ListView workers = view(R.id.listView1);
        workers.getAdapter().getView(0, null, workers).performClick();
        idle();
    }

    private boolean reopenRefreshes(int id, int timeUpdate) {
        setTimeUpdate(id, timeUpdate);
        reopen();
        return timeUpdate(id) != timeUpdate;
    }

    private List<View> employerRows() {
        TableLayout table = view(R.id.tableLayout1);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(table.getChildAt(i));
        }
        return rows;
    }

    private void assertRow(View row, String title, String status, String admission, String lastActivity,
            String balance, String pendencies) {
        assertEquals(title, text(row, R.id.textView1));
        assertEquals(status, text(row, R.id.textView2));
        assertEquals(admission, text(row, R.id.textView3));
        assertEquals(lastActivity, text(row, R.id.textView6));
        assertEquals(balance, text(row, R.id.textView4));
        assertEquals(pendencies == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.viewGroup1).getVisibility());
        if (pendencies != null) {
            assertEquals(pendencies, text(row, R.id.textView5));
        }
    }

    private View tab(String title) {
        ViewGroup tabs = view(R.id.coreViewGroupTab);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (texts(tabs.getChildAt(i)).contains(title)) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Titles of the tabs drawn as the current one. */
    private List<String> markedTabs() {
        ViewGroup tabs = view(R.id.coreViewGroupTab);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((ColorDrawable) tabs.getChildAt(i).getBackground()).getColor() == 0xFF01579B) {
                marked.addAll(texts(tabs.getChildAt(i)));
            }
        }
        return marked;
    }

    /** The texts of each row of the employer view's table (history or pendencies). */
    private List<List<String>> tableLines() {
        TableLayout table = view(R.id.viewGroup2).findViewById(R.id.tableLayout1);
        List<List<String>> lines = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            lines.add(texts(table.getChildAt(i)));
        }
        return lines;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int textViewId(int n) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(
                "textView" + n, "id", "com.garvinor.fgts");
    }

    /** Serves from here on an edited copy of the stand-in's data file. */
    private void serve(UnaryOperator<String> edit) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/fgts/server/workers.xml")),
                StandardCharsets.UTF_8);
        String edited = edit.apply(data);
        assertNotEquals(data, edited);
        Path file = Files.createTempFile("workers", ".xml");
        Files.write(file, edited.getBytes(StandardCharsets.UTF_8));
        server.stop();
        startServer(file.toString());
    }

    private static String swap(String data, String firstTitle, String secondTitle) {
        String first = employerBlock(data, firstTitle);
        String second = employerBlock(data, secondTitle);
        return data.replace(first, "\u0000").replace(second, first).replace("\u0000", second);
    }

    private static String employerBlock(String data, String title) {
        int start = data.indexOf("<employer title=\"" + title + "\"");
        return data.substring(start, data.indexOf("</employer>", start) + "</employer>".length());
    }
}
