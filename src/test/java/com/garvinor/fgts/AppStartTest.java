/*
 * Launches the app and checks that the main screen's grid holds six tiles whose texts include the
 * balance, calendar, help, settings and rate titles.
 */
package com.garvinor.fgts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsTheMainScreenWithItsSixTiles() {
        launch();
        GridView grid = view(R.id.gridView1);
        assertEquals(6, grid.getAdapter().getCount());
        StringBuilder shown = new StringBuilder("Tela principal:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.append("\n  ").append(texts(tileView(i)));
        }
        // The collected tile texts are printed and reused as the assertion message, so a failing
        // check shows what each tile displayed.
        System.out.println(shown);
        String tiles = shown.toString();
        for (int title : new int[]{R.string.mainBalance, R.string.mainCalendar, R.string.mainHelp,
                R.string.coreActionSettings, R.string.coreActionRate}) {
            assertTrue(tiles, tiles.contains(activity.getString(title)));
        }
    }
}
