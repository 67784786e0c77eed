/*
 * Checks a fresh start without skipping the tutorial: the sample workbook with its two rows, the
 * first-run help dialog, START_COUNTER at 1 and a hidden ad view, then declines the tutorial and
 * waits for the dialog to close.
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshStartShowsTheSampleWorkbookAndOffersTheTutorial() {
        Host.installPlayStore(new BillingServiceStandIn());
        ActivityMain activity = Host.start().get();

        assertEquals("Workbook 1", Host.title(activity));
        assertEquals(Arrays.asList("3 + 4 = 7", "5 * 6 = 30"), Host.rows(activity));
        assertTrue(Host.dialogTexts().contains(activity.getString(R.string.dialog_help_message)));
        // getPreferences uses the "ActivityMain" file the other tests seed; one launch from an
        // empty file gives 1.
        assertEquals(1L, activity.getPreferences(Context.MODE_PRIVATE).getLong("START_COUNTER", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button declines; TutorialTest uses the positive one to start it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !dialog.isShowing());
    }
}
