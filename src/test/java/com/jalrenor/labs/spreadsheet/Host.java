package com.jalrenor.labs.spreadsheet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the launcher and the tests: an installed Play Store's billing service,
 * the app's start, waiting for its loaders, and reading what the screen shows.
 */
final class Host {
    private Host() {}

    /** Makes bindService reach the given billing service, as an installed Play Store would. */
    static void installPlayStore(IInAppBillingService.Stub billingService) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(store, billingService);
    }

    /** Starts ActivityMain as the launcher does and waits until the first page shows its rows. */
    static ActivityController<ActivityMain> start() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        waitFor(() -> !rows(controller.get()).isEmpty());
        return controller;
    }

    /** Runs the main looper, with real time for the loaders' threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The options menu the activity builds now. */
    static Menu options(ActivityMain activity) {
        RoboMenu options = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        return options;
    }

    /** Waits for the dialog fragment with this tag and returns its dialog. */
    static Dialog dialogFragment(ActivityMain activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static ViewPager pager(ActivityMain activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    static String title(ActivityMain activity) {
        ViewPager pager = pager(activity);
        return String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    static ListView list(ActivityMain activity) {
        ViewPager pager = pager(activity);
        FormulaListFragment page = ((WorkbookPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.formula_list);
    }

    static View cell(ActivityMain activity, int row, int id) {
        waitFor(() -> list(activity) != null && list(activity).getChildCount() > row);
        return list(activity).getChildAt(row).findViewById(id);
    }

    /** Each row of the current page as "a op b = result". */
    static List<String> rows(ActivityMain activity) {
        List<String> rows = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.var_a) + " " + text(row, R.id.operation) + " " + text(row, R.id.var_b)
                    + " = " + text(row, R.id.result));
        }
        return rows;
    }

    /** Waits until the current page shows exactly these rows. */
    static void expectRows(ActivityMain activity, String... rows) {
        try {
            waitFor(() -> rows(activity).equals(Arrays.asList(rows)));
        } catch (AssertionError e) {
            throw new AssertionError("rows " + rows(activity) + ", expected " + Arrays.asList(rows));
        }
    }

    /** Taps a cell of the current page with its own click listener. */
    static void tap(ActivityMain activity, int row, int id) {
        cell(activity, row, id).performClick();
        waitFor(() -> true);
    }

    /** Taps a cell, types the value into the edit field and presses OK. */
    static void type(ActivityMain activity, int row, int id, String value) {
        tap(activity, row, id);
        ((EditText) activity.findViewById(R.id.et_edit)).setText(value);
        activity.findViewById(R.id.bt_ok).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts an open dialog shows, or an empty list. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Answers the first-run dialog with Skip, where it shows. */
    static void skipTutorial(ActivityMain activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && activity.getString(R.string.dialog_help_message)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
