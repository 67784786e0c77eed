/*
 * Checks workbooks and formulas through the options menu, the row context menu, the pager and the
 * database. Each test launches on the sample workbook with the tutorial skipped. menu() clicks an
 * options item; contextMenu() long-clicks a row's var_a cell and clicks the entry with the given
 * id in the dialog's list; store() opens a FormulaDatabase for direct reads and writes; comment()
 * reports a row's comment only while it is visible.
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;

    @Before
    public void start() {
        Host.installPlayStore(new BillingServiceStandIn());
        launch();
    }

    private void launch() {
        controller = Host.start();
        activity = controller.get();
        Host.skipTutorial(activity);
    }

    private void menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        Host.waitFor(() -> true);
    }

    private void contextMenu(int row, int item) {
        Host.cell(activity, row, R.id.var_a).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Clicks every entry whose id matches, passing a null view and the position as both
            // position and id.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) items.performItemClick(null, i, i);
        }
        Host.waitFor(() -> true);
    }

    private FormulaDatabase store() {
        // A new FormulaDatabase is opened on each call and is not closed here.
        FormulaDatabase store = new FormulaDatabase(activity);
        store.open();
        return store;
    }

    /** The row's comment where it shows, else null. */
    private String comment(int row) {
        TextView comment = (TextView) Host.cell(activity, row, R.id.comment);
        return comment.getVisibility() == View.VISIBLE ? comment.getText().toString() : null;
    }

    @Test
    public void addFormulaAndWorkbooksUpToTheLimit() {
        // A new formula starts as 2 + 2 = 4 and a new workbook starts empty; the third workbook is
        // refused with a buy-premium alert whose neutral button opens the premium dialog, leaving
        // two pages.
        menu(R.id.menu_add_formula);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30", "2 + 2 = 4");

        menu(R.id.menu_add_workbook);
        Host.waitFor(() -> "Workbook 2".equals(Host.title(activity)));
        Host.expectRows(activity);

        menu(R.id.menu_add_workbook);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_buy_premium_for_workbook), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.dialogFragment(activity, "premium_dialog");
        assertEquals(2, Host.pager(activity).getAdapter().getCount());
    }

    @Test
    public void pagesKeepTheirFormulasAndDeletingOneRestoresLinksIntoIt() {
        menu(R.id.menu_add_workbook);
        assertTrue(Host.options(activity).findItem(R.id.menu_delete_workbook).isVisible());
        assertFalse(Host.options(activity).findItem(R.id.menu_show_help).isVisible());
        menu(R.id.menu_add_formula);
        Host.expectRows(activity, "2 + 2 = 4");
        contextMenu(0, R.id.context_menu_add_below);
        Host.expectRows(activity, "2 + 2 = 4", "2 + 2 = 4");
        Host.type(activity, 0, R.id.var_a, "5");
        Host.expectRows(activity, "5 + 2 = 7", "2 + 2 = 4");

        Host.pager(activity).setCurrentItem(0);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");
        // Cross-page link: page 0 row 1's b is selected, then page 1 row 0's result (5 + 2 = 7) is
        // tapped, giving 5 * 7 = 35; typing 10 into page 1's b makes 5 + 10 = 15, so page 0 shows
        // 5 * 15 = 75.
        Host.tap(activity, 1, R.id.var_b);
        Host.pager(activity).setCurrentItem(1);
        Host.waitFor(() -> !Host.rows(activity).isEmpty());
        Host.tap(activity, 0, R.id.result);
        Host.pager(activity).setCurrentItem(0);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 7 = 35");
        Host.pager(activity).setCurrentItem(1);
        Host.type(activity, 0, R.id.var_b, "10");
        Host.pager(activity).setCurrentItem(0);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 15 = 75");
        Host.pager(activity).setCurrentItem(1);

        // Deleting workbook 2 turns the linked b back to its own value 6, so page 0 reads 5 * 6 =
        // 30 again, and the delete and help items swap back.
        menu(R.id.menu_delete_workbook);
        Host.waitFor(() -> "Workbook 1".equals(Host.title(activity)));
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");
        assertEquals(1, Host.pager(activity).getAdapter().getCount());
        assertFalse(Host.options(activity).findItem(R.id.menu_delete_workbook).isVisible());
        assertTrue(Host.options(activity).findItem(R.id.menu_show_help).isVisible());
    }

    @Test
    public void contextMenuMovesInsertsUnlinksAndDeletes() {
        menu(R.id.menu_add_formula);
        // Move trace with A = 3 + 4, B = 5 * 6, C = 2 + 2: C to top gives C A B; to-top on row 0
        // changes nothing; up on row 2 gives C B A; down on row 0 gives B C A; bottom on row 0
        // gives C A B; bottom and down on the last row change nothing.
        contextMenu(2, R.id.context_menu_to_top);
        Host.expectRows(activity, "2 + 2 = 4", "3 + 4 = 7", "5 * 6 = 30");
        contextMenu(0, R.id.context_menu_to_top);
        contextMenu(2, R.id.context_menu_to_up);
        Host.expectRows(activity, "2 + 2 = 4", "5 * 6 = 30", "3 + 4 = 7");
        contextMenu(0, R.id.context_menu_to_down);
        Host.expectRows(activity, "5 * 6 = 30", "2 + 2 = 4", "3 + 4 = 7");
        contextMenu(0, R.id.context_menu_to_bottom);
        Host.expectRows(activity, "2 + 2 = 4", "3 + 4 = 7", "5 * 6 = 30");
        contextMenu(2, R.id.context_menu_to_bottom);
        contextMenu(2, R.id.context_menu_to_down);
        Host.expectRows(activity, "2 + 2 = 4", "3 + 4 = 7", "5 * 6 = 30");

        contextMenu(1, R.id.context_menu_add_below);
        Host.expectRows(activity, "2 + 2 = 4", "3 + 4 = 7", "2 + 2 = 4", "5 * 6 = 30");
        contextMenu(1, R.id.context_menu_add_above);
        Host.expectRows(activity, "2 + 2 = 4", "2 + 2 = 4", "3 + 4 = 7", "2 + 2 = 4", "5 * 6 = 30");
        contextMenu(4, R.id.context_menu_add_below);
        Host.expectRows(activity, "2 + 2 = 4", "2 + 2 = 4", "3 + 4 = 7", "2 + 2 = 4", "5 * 6 = 30", "2 + 2 = 4");

        // Links row 0's a to row 2's result, 7 + 2 = 9; deleting row 2 is then refused with the
        // error_3 toast, and unlink-all returns row 0 to 2 + 2 = 4.
        Host.tap(activity, 0, R.id.var_a);
        Host.tap(activity, 2, R.id.result);
        Host.expectRows(activity, "7 + 2 = 9", "2 + 2 = 4", "3 + 4 = 7", "2 + 2 = 4", "5 * 6 = 30", "2 + 2 = 4");
        contextMenu(2, R.id.context_menu_delete);
        assertEquals(activity.getString(R.string.error_3), ShadowToast.getTextOfLatestToast());
        contextMenu(2, R.id.context_menu_unlink_all);
        Host.expectRows(activity, "2 + 2 = 4", "2 + 2 = 4", "3 + 4 = 7", "2 + 2 = 4", "5 * 6 = 30", "2 + 2 = 4");
        // Three vars per formula (a, b, result): six rows give 18, and deleting one leaves five
        // rows and 15.
        assertEquals(18, DatabaseUtils.queryNumEntries(store().db, "vars"));
        contextMenu(2, R.id.context_menu_delete);
        Host.expectRows(activity, "2 + 2 = 4", "2 + 2 = 4", "2 + 2 = 4", "5 * 6 = 30", "2 + 2 = 4");
        assertEquals(15, DatabaseUtils.queryNumEntries(store().db, "vars"));
    }

    @Test
    public void aRowScrolledIntoAReusedViewShowsNoOtherRowsComment() {
        // Sets a comment on formula _id 1, the sample's first row, then adds six rows to make
        // eight; after scrolling half a screen no visible row may show "sum", so a reused row view
        // must clear it.
        store().db.execSQL("update formula set f_comment = ? where _id = 1", new Object[] {"sum"});
        for (int i = 0; i < 6; i++) menu(R.id.menu_add_formula);
        Host.waitFor(() -> Host.list(activity).getCount() == 8);
        assertEquals("sum", comment(0));
        Host.list(activity).scrollListBy(Host.list(activity).getHeight() / 2);
        Host.waitFor(() -> Host.list(activity).getFirstVisiblePosition() > 0);
        for (int row = 0; row < Host.list(activity).getChildCount(); row++) assertNull(comment(row));
    }

    @Test
    public void upAndDownPassOnlyTheRowsOfTheirOwnWorkbook() {
        // Moves in workbook 1 must skip workbook 2's row: down on row 1 gives 3 + 4, 2 + 2, 5 * 6,
        // and up on row 1 then moves 2 + 2 to the top.
        menu(R.id.menu_add_workbook);
        menu(R.id.menu_add_formula);
        Host.expectRows(activity, "2 + 2 = 4");
        Host.pager(activity).setCurrentItem(0);
        menu(R.id.menu_add_formula);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30", "2 + 2 = 4");
        contextMenu(1, R.id.context_menu_to_down);
        Host.expectRows(activity, "3 + 4 = 7", "2 + 2 = 4", "5 * 6 = 30");
        contextMenu(1, R.id.context_menu_to_up);
        Host.expectRows(activity, "2 + 2 = 4", "3 + 4 = 7", "5 * 6 = 30");
    }
}
