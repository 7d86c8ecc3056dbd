/*
 * Robolectric tests for the help and calendar pages, reached from the main screen's tiles through
 * the base class's launch, tile and idle helpers. They check that help rows expand, collapse and
 * copy to the clipboard, that calendar rows are striped, and that each page shares as text or as
 * an image. Every share goes through the share popup by index, 0 for text and 1 for image. The
 * image path waits for the delayed storage request, answers it, then waits for the capture and
 * checks that the page layout is restored. A last test checks that XmlReader answers the same
 * queries in both of its modes.
 */
package com.garvinor.fgts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;

import core.support.XmlReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class HelpCalendarTest extends AppTestBase {

    /**
     * Help row count: the table holds exactly this many children, and the text share's first line
     * reads "6 itens".
     */
    private static final int HELP_ITEMS = 6;
    /**
     * Calendar item count: the table holds one more child than this, for the header row.
     */
    private static final int CALENDAR_ITEMS = 5;

    @Test
    public void helpRowsExpandCollapseAndCopyTheirContent() {
        openHelpFromMain();
        TableLayout table = view(R.id.tableLayout1);
        assertEquals(HELP_ITEMS, table.getChildCount());
        for (int i = 0; i < HELP_ITEMS; i++) {
            // Every help row starts collapsed, with its content text view gone.
            assertEquals(View.GONE, table.getChildAt(i).findViewById(R.id.textView2).getVisibility());
        }
        View row = table.getChildAt(1);
        assertEquals("Quando posso sacar o FGTS?", texts(row).get(0));

        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView2).getVisibility());
        // The arrow is told apart by the resource id its drawable came from: ic_less when
        // expanded, ic_more when collapsed.
        assertEquals(R.drawable.ic_less, arrowOf(row));
        assertTrue(texts(row).get(1).startsWith("Entre outros casos"));
        // Layout has to run before positions mean anything; then the content text and the arrow
        // must each end within the window, so that x plus width is at most the decor view's width.
        idle();
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.textView2, R.id.imageView1}) {
            int[] at = new int[2];
            row.findViewById(id).getLocationInWindow(at);
            assertTrue(at[0] + row.findViewById(id).getWidth() + " > " + screenWidth,
                    at[0] + row.findViewById(id).getWidth() <= screenWidth);
        }

        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.textView2).getVisibility());
        assertEquals(R.drawable.ic_more, arrowOf(row));

        // A long click copies the row's content, not its title, and shows the copied toast.
        table.getChildAt(2).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("O Número de Identificação Social (NIS)"));
        assertEquals(activity.getString(R.string.coreMessageContentCopied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpSharedAsTextListsEveryTitleAndOnlyExpandedContent() {
        openHelpFromMain();
        TableLayout table = view(R.id.tableLayout1);
        // Row 0 stays expanded, while row 3 is expanded and then collapsed again, so only row 0's
        // content appears in the shared text.
        table.getChildAt(0).performClick();
        table.getChildAt(3).performClick();
        table.getChildAt(3).performClick();

        Intent sent = shareAsText();
        assertEquals("Ajuda", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] lines = sent.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("6 itens", lines[0]);
        assertEquals("", lines[1]);
        assertEquals("O que é o FGTS?", lines[2]);
        assertTrue(lines[3].startsWith("O Fundo de Garantia"));
        assertEquals("", lines[4]);
        assertEquals("Quando posso sacar o FGTS?", lines[5]);
        assertEquals("", lines[6]);
        assertEquals("O que é o NIS (PIS/PASEP)?", lines[7]);
        assertEquals("Como cadastrar a senha do FGTS?", lines[9]);
        assertEquals("Contas inativas", lines[13]);
        assertEquals("-", lines[14]);
        // Either of the two signatures is accepted, since the test does not fix which one is
        // appended.
        assertTrue(lines[15], Arrays.asList(
                activity.getString(R.string.coreShareSignature1, activity.getString(R.string.appName),
                        activity.getString(R.string.appUrl)),
                activity.getString(R.string.coreShareSignature2, activity.getString(R.string.appDeveloperName),
                        activity.getString(R.string.appDeveloperUrl))).contains(lines[15]));
        assertEquals(16, lines.length);
    }

    @Test
    public void helpSharedAsImageCapturesThePage() {
        openHelpFromMain();
        shareAsImageGranted();
    }

    @Test
    public void calendarShowsHeaderThenStripedRowsPerItem() {
        openCalendarFromMain();
        TableLayout table = view(R.id.tableLayout1);
        assertEquals(CALENDAR_ITEMS + 1, table.getChildCount());
        // Header cells break onto two lines with a newline.
        assertEquals("Nascidos\nem", texts(table.getChildAt(0)).get(0));
        assertEquals("Período\nde saque", texts(table.getChildAt(0)).get(1));
        // In the table, a multi-month cell puts one month per line.
        assertEquals(Arrays.asList("Março\nAbril\nMaio", "10/04/2017", "31/07/2017"),
                texts(table.getChildAt(2)));
        assertEquals(Arrays.asList("Dezembro", "14/07/2017", "31/07/2017"),
                texts(table.getChildAt(5)));
        // The header row has no background. Item rows alternate between two colors: rows 1 and 3
        // share one, rows 2 and 4 the other.
        assertNull(table.getChildAt(0).getBackground());
        int odd = colorOf(table.getChildAt(1));
        int even = colorOf(table.getChildAt(2));
        assertNotEquals(odd, even);
        assertEquals(odd, colorOf(table.getChildAt(3)));
        assertEquals(even, colorOf(table.getChildAt(4)));
    }

    @Test
    public void calendarSharedAsTextListsTitleHeaderAndOneLinePerItem() {
        openCalendarFromMain();
        Intent sent = shareAsText();
        assertEquals("Calendário", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] lines = sent.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("Calendário de saque das contas inativas (2017)", lines[0]);
        assertEquals("", lines[1]);
        // Trimmed, since only the words of the header line are compared.
        assertEquals("Nascidos em: Período de saque:", lines[2].trim());
        assertEquals("Janeiro, Fevereiro: 10/03/2017 até 31/07/2017", lines[3]);
        assertEquals("Março, Abril, Maio: 10/04/2017 até 31/07/2017", lines[4]);
        assertEquals("Dezembro: 14/07/2017 até 31/07/2017", lines[7]);
        assertEquals("-", lines[8]);
    }

    @Test
    public void calendarSharedAsImageCapturesThePage() {
        openCalendarFromMain();
        shareAsImageGranted();
    }

    @Test
    public void backFromEitherPageReturnsToThePageBefore() {
        openCalendarFromMain();
        activity.onBackPressed();
        idle();
        // Back from the calendar returns to the main grid.
        assertNotNull(view(R.id.gridView1));

        // Tile 0 opens the page with the floating button. Help opened from its menu returns there
        // on back, not to the main grid.
        tile(0);
        assertNotNull(view(R.id.fab));
        assertTrue(menuItem(R.id.actionHelp).isVisible());
        selectMenuItem(R.id.actionHelp);
        assertEquals(HELP_ITEMS, ((TableLayout) view(R.id.tableLayout1)).getChildCount());
        activity.onBackPressed();
        idle();
        assertNull(view(R.id.tableLayout1));
        assertNotNull(view(R.id.fab));
    }

    @Test
    public void imageShareWithStorageDeniedSharesNothingAndClearsTheSignature() {
        openCalendarFromMain();
        ScrollView scroll = view(R.id.coreScrollView);
        ViewGroup signature = view(R.id.coreViewGroupSignature);
        shareChoice(1);
        assertTrue(signature.getChildCount() > 0);
        awaitStorageRequest();
        // The denial is sent with request code 1, the same code the granted path uses.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(1000);
        // On denial no activity starts, fill-viewport is back on and the signature views are
        // removed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(scroll.isFillViewport());
        assertEquals(0, signature.getChildCount());
    }

    @Test
    public void xmlReaderAnswersRelativeQueriesFromTheRootInBothModes() {
        String xml = "<help><item><title>A</title></item><item><title>B</title></item></help>";
        // Both reader modes must count two items and resolve item[2]/title to the second item,
        // "B".
        for (boolean dom : new boolean[] {false, true}) {
            XmlReader reader = new XmlReader(xml, dom);
            assertEquals(2, reader.count("item"));
            assertEquals("B", reader.evaluate("item[2]/title"));
        }
    }

    private void openHelpFromMain() {
        launch();
        tile(2);
        assertEquals(activity.getString(R.string.helpTitle), activity.getActionBar().getTitle().toString());
    }

    private void openCalendarFromMain() {
        launch();
        tile(1);
    }

    private void shareChoice(int which) {
        // The share item must be visible before it is selected. Index 0 shares as text and 1 as
        // image.
        assertTrue(menuItem(R.id.coreActionShare).isVisible());
        selectMenuItem(R.id.coreActionShare);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private Intent shareAsText() {
        shareChoice(0);
        // A text share starts a chooser that wraps a text/plain intent; the wrapped intent is
        // returned for the caller's checks.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        return sent;
    }

    /** Share as image, the storage permission granted through the app's request. */
    private void shareAsImageGranted() {
        ScrollView scroll = view(R.id.coreScrollView);
        ViewGroup signature = view(R.id.coreViewGroupSignature);
        // Fill-viewport is on before the share, off once the permission is granted, and on again
        // after the capture.
        assertTrue(scroll.isFillViewport());
        shareChoice(1);
        // The signature is added to the page as soon as image share is chosen, before any
        // permission is asked.
        assertTrue(signature.getChildCount() > 0);
        awaitStorageRequest();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(scroll.isFillViewport());
        idleFor(1000);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.coreShareImageTitle), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", sent.getType());
        File picture = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The saved JPEG is as wide as the root view it was captured from.
        assertEquals(view(R.id.coreViewGroupRoot).getWidth(), BitmapFactory.decodeFile(picture.getPath()).getWidth());
        assertTrue(scroll.isFillViewport());
        assertEquals(0, signature.getChildCount());
    }

    /** The capture asks for the storage permission 250 ms after the share is chosen. */
    private void awaitStorageRequest() {
        // Nothing is requested before the delay. Idling 300 ms passes the 250 ms wait, and the
        // permission activity is then consumed so that the next started activity read is the
        // chooser.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idleFor(300);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity();
    }

    private static int arrowOf(View row) {
        // Reads the resource id the arrow's drawable was created from, through its shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    private static int colorOf(View row) {
        // Assumes a ColorDrawable background, so it is called only on item rows, never on the
        // header, whose background is null.
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
