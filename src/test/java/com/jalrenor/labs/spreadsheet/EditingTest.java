/*
 * Drives the main screen through Robolectric with the billing service bound. It taps cells, types
 * values, links cells and picks operations, then waits for the page's rows to show the expected
 * formulas and toasts. Each test starts from the two sample rows "3 + 4 = 7" and "5 * 6 = 30".
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private ActivityMain activity;
    private EditText edit;

    @Before
    public void start() {
        // The billing service is in place before the activity starts, since its setup binds at
        // startup.
        Host.installPlayStore(new BillingServiceStandIn());
        activity = Host.start().get();
        Host.skipTutorial(activity);
        edit = activity.findViewById(R.id.et_edit);
    }

    /**
     * Tapping a cell and then another links the first to the value of the second.
     */
    private void link(int row, int column, int targetRow, int targetColumn) {
        Host.tap(activity, row, column);
        Host.tap(activity, targetRow, targetColumn);
    }

    @Test
    public void editStoresTheValueAndRecalculatesChains() {
        // Row 1's a now follows row 0's result, 7.
        link(1, R.id.var_a, 0, R.id.result);
        Host.expectRows(activity, "3 + 4 = 7", "7 * 6 = 42");

        Host.tap(activity, 0, R.id.var_a);
        assertEquals("3", edit.getText().toString());
        assertTrue(edit.isEnabled());
        edit.setText("10");
        activity.findViewById(R.id.bt_ok).performClick();
        Host.expectRows(activity, "10 + 4 = 14", "14 * 6 = 84");

        Host.tap(activity, 0, R.id.var_b);
        edit.setText("");
        // An emptied field confirmed from the keyboard is stored as 0.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.expectRows(activity, "10 + 0 = 10", "10 * 6 = 60");
    }

    @Test
    public void linkFollowsTheResultAndRefusesItsOwnResultAndInfinity() {
        // Linking a formula's value to its own result makes a loop, so it is refused with error_1
        // and nothing changes.
        link(0, R.id.var_a, 0, R.id.result);
        assertEquals(activity.getString(R.string.error_1), ShadowToast.getTextOfLatestToast());
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");

        // A value can also follow another value: row 1's b now reads row 0's a, 3.
        link(1, R.id.var_b, 0, R.id.var_a);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 3 = 15");

        activity.onOperationChanged(new FormulaTag(1, "f_operation"), "/");
        // 3 / 0 is infinite, so the change is refused with error_2 and b goes back to 4.
        Host.type(activity, 0, R.id.var_b, "0");
        assertEquals(activity.getString(R.string.error_2), ShadowToast.getTextOfLatestToast());
        Host.expectRows(activity, "3 / 4 = 0.75", "5 * 3 = 15");
    }

    @Test
    public void unlinkRestoresTheCellsOwnValue() {
        link(1, R.id.var_a, 0, R.id.result);
        Host.tap(activity, 1, R.id.var_a);
        Button unlink = activity.findViewById(R.id.bt_unlink);
        // A linked cell can't be edited directly; it can only be unlinked.
        assertFalse(edit.isEnabled());
        assertTrue(unlink.isEnabled());
        unlink.performClick();
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");
        assertEquals("5", edit.getText().toString());
        assertTrue(edit.isEnabled());
    }

    private static int colour(android.view.View cell) {
        return cell.getBackground() instanceof ColorDrawable ? ((ColorDrawable) cell.getBackground()).getColor() : 0;
    }

    @Test
    public void highlightColoursTheCellAndTheCellsSharingItsValue() {
        link(1, R.id.var_a, 0, R.id.result);
        Host.tap(activity, 1, R.id.var_a);
        // The tapped cell and the result it shares get two different colours, and unrelated cells
        // keep none.
        assertEquals(0xffaaaaaa, colour(Host.cell(activity, 1, R.id.var_a)));
        assertEquals(0xff8dd0eb, colour(Host.cell(activity, 0, R.id.result)));
        assertEquals(0, colour(Host.cell(activity, 0, R.id.var_a)));

        // Back clears the selection and its highlight.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> colour(Host.cell(activity, 0, R.id.result)) == 0);
        assertEquals(0, colour(Host.cell(activity, 1, R.id.var_a)));
    }

    private Dialog operationDialog() {
        Host.tap(activity, 0, R.id.operation);
        return Host.dialogFragment(activity, "operation_dialog");
    }

    @Test
    public void operationDialogStoresTheChoiceAndRollsBackInfinity() {
        Dialog dialog = operationDialog();
        // The dialog marks the current operation, "+", as pressed.
        assertTrue(dialog.findViewById(R.id.plus).isPressed());
        assertFalse(dialog.findViewById(R.id.pow).isPressed());
        dialog.findViewById(R.id.pow).performClick();
        Host.expectRows(activity, "3 ^ 4 = 81", "5 * 6 = 30");

        Host.type(activity, 0, R.id.var_b, "0");
        // With b at 0, division would be infinite, so the operation stays "^" and the row still
        // reads 3 ^ 0 = 1.
        operationDialog().findViewById(R.id.division).performClick();
        assertEquals(activity.getString(R.string.error_2), ShadowToast.getTextOfLatestToast());
        Host.expectRows(activity, "3 ^ 0 = 1", "5 * 6 = 30");

        // Cancelling the dialog also clears the selected cell.
        operationDialog().cancel();
        Host.waitFor(() -> activity.selectedTag() == null);
    }
}
