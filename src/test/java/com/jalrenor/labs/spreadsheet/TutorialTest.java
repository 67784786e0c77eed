/*
 * Walks the ten-step tutorial and checks that it ignores taps outside the current step. Each test
 * launches without skipping the tutorial, so the first-run dialog is up. tooltip(step, text) waits
 * until the activity's help step and the tooltip's text both match, so every call both
 * synchronizes with and asserts the step order.
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private ActivityMain activity;

    @Before
    public void start() {
        Host.installPlayStore(new BillingServiceStandIn());
        activity = Host.start().get();
    }

    /** The tooltip on screen, once it shows the text of this step. */
    private Tooltip tooltip(int step, int text) {
        // Re-scans the layout on each check rather than holding one tooltip view.
        Host.waitFor(() -> activity.getHelpStep() == step && tooltipOrNull() != null
                && tooltipOrNull().getText().toString().equals(activity.getString(text)));
        return tooltipOrNull();
    }

    private Tooltip tooltipOrNull() {
        ViewGroup layout = activity.findViewById(R.id.activity_main_tooltipRelativeLayout);
        // Only direct children are scanned, and the first Tooltip found is returned.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Tooltip) return (Tooltip) layout.getChildAt(i);
        }
        return null;
    }

    @Test
    public void tutorialWalksFromTheFirstRunDialogToTheEnd() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tooltip first = tooltip(1, R.string.help_step_1);
        Rect cell = new Rect();
        // Converts the first row's var_a drawing rect into the tooltip parent's coordinates; the
        // tooltip's top must sit at that cell's bottom.
        Host.cell(activity, 0, R.id.var_a).getDrawingRect(cell);
        ((ViewGroup) first.getParent()).offsetDescendantRectToMyCoords(Host.cell(activity, 0, R.id.var_a), cell);
        assertEquals(cell.bottom, first.getTranslationY(), 0);
        assertEquals(0, Host.options(activity).size());

        // Trace: tapping a gives step 2, typing 10 step 3, OK and a tooltip tap step 5 with row 0
        // at 10 + 4 = 14; tapping row 1's b then row 0's result links them, so 5 * 14 = 70.
        Host.tap(activity, 0, R.id.var_a);
        tooltip(2, R.string.help_step_2);
        ((EditText) activity.findViewById(R.id.et_edit)).setText("10");
        tooltip(3, R.string.help_step_3);
        activity.findViewById(R.id.bt_ok).performClick();
        tooltip(4, R.string.help_step_4).performClick();
        Host.expectRows(activity, "10 + 4 = 14", "5 * 6 = 30");
        tooltip(5, R.string.help_step_5);
        Host.tap(activity, 1, R.id.var_b);
        tooltip(6, R.string.help_step_6);
        Host.tap(activity, 0, R.id.result);
        Host.expectRows(activity, "10 + 4 = 14", "5 * 14 = 70");
        tooltip(7, R.string.help_step_7).performClick();
        tooltip(8, R.string.help_step_8);
        // Switching row 0 to multiply gives 10 * 4 = 40, and the link carries it on to 5 * 40 =
        // 200.
        Host.tap(activity, 0, R.id.operation);
        Host.dialogFragment(activity, "operation_dialog").findViewById(R.id.multiply).performClick();
        Host.expectRows(activity, "10 * 4 = 40", "5 * 40 = 200");
        tooltip(9, R.string.help_step_9).performClick();
        tooltip(10, R.string.help_step_10).performClick();

        // After step 10 the second help dialog replaces the tooltip; accepting it returns the help
        // step to 0 and the options menu fills again.
        Host.waitFor(() -> Host.dialogTexts().contains(activity.getString(R.string.dialog_help2_message)));
        assertNull(tooltipOrNull());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.getHelpStep() == 0);
        assertTrue(Host.options(activity).size() > 0);
    }

    @Test
    public void helpResetsLinksAndTheTutorialIgnoresOtherTaps() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Links row 1's a to row 0's result, 7 * 6 = 42; starting help from the menu must put the
        // sample rows back and drop that link.
        Host.tap(activity, 1, R.id.var_a);
        Host.tap(activity, 0, R.id.result);
        Host.expectRows(activity, "3 + 4 = 7", "7 * 6 = 42");
        shadowOf(activity).clickMenuItem(R.id.menu_show_help);
        tooltip(1, R.string.help_step_1);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");

        // At step 1, taps on other cells, the operation and OK, and a long-click all do nothing:
        // no context menu opens, and tapping the tooltip leaves no cell selected.
        Host.tap(activity, 1, R.id.var_a);
        Host.tap(activity, 0, R.id.operation);
        activity.findViewById(R.id.bt_ok).performClick();
        Host.cell(activity, 0, R.id.var_a).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertFalse(menu != null && menu.isShowing());
        tooltip(1, R.string.help_step_1).performClick();
        assertNull(activity.selectedTag());

        Host.tap(activity, 0, R.id.var_a);
        tooltip(2, R.string.help_step_2);
        // At step 2, OK and the done action before any text is typed, and a tap on another result,
        // keep the step and leave the rows unchanged.
        activity.findViewById(R.id.bt_ok).performClick();
        ((EditText) activity.findViewById(R.id.et_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.tap(activity, 1, R.id.result);
        tooltip(2, R.string.help_step_2);
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");
    }
}
