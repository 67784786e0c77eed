/*
 * Checks ActivityMain's back key, rate screen, privacy item, rotation, restore after process death
 * and old-database upgrade under Robolectric. A BillingServiceStandIn is installed before each
 * test so every launch finds a billing service. launch() may run several times in one test: each
 * call replaces controller and activity, while the "ActivityMain" preferences holding
 * START_COUNTER and WAS_RATED carry over, and the launch-count rules below rely on that.
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;

    @Before
    public void installPlayStore() {
        Host.installPlayStore(new BillingServiceStandIn());
    }

    private void launch() {
        controller = Host.start();
        activity = controller.get();
        Host.skipTutorial(activity);
    }

    private SharedPreferences prefs() {
        // StartTest reads this same file through activity.getPreferences, so a value written here
        // before launch is the counter the activity starts from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ActivityMain", Context.MODE_PRIVATE);
    }

    private Fragment back() {
        // Sends only a key-down, straight to onKeyDown, then reads the fragment in
        // fragment_container so callers can check its type or click its buttons.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void backClearsTheSelectionThenOffersTheRateScreen() {
        // Seeded to 1 so this launch makes it 2: one launch from an empty file leaves 1, and an
        // even count is when back offers the rate screen.
        prefs().edit().putLong("START_COUNTER", 1).commit();
        launch();
        Host.tap(activity, 0, R.id.var_a);
        // With a cell selected, the first back only clears the selection and keeps the editor.
        assertTrue(back() instanceof FormulaEditorFragment);
        assertNull(activity.selectedTag());

        // The second back lands on the rate screen; rate must start a VIEW intent, set WAS_RATED
        // and finish the activity.
        back().getView().findViewById(R.id.btn_rate).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.jalrenor.labs.spreadsheet", market.getDataString());
        assertTrue(prefs().getBoolean("WAS_RATED", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateScreenOnlyOnEvenLaunchesUntilRated() {
        // Counter trace: launch 1 is odd, so back keeps the editor; launch 2 shows the rate screen
        // and remind-me finishes without WAS_RATED; launch 4 shows it again and don't-ask sets
        // WAS_RATED; launch 6 is even but rated, so the editor stays.
        launch();
        assertTrue(back() instanceof FormulaEditorFragment);
        launch();
        back().getView().findViewById(R.id.btn_remind_me).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("WAS_RATED", false));
        launch();
        launch();
        back().getView().findViewById(R.id.btn_dont_ask).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(prefs().getBoolean("WAS_RATED", false));
        launch();
        launch();
        assertTrue(back() instanceof FormulaEditorFragment);
    }

    @Test
    public void privacyOpensThePrivacyPage() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.privacy);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://privacy.example/en/privacy-policy/", page.getDataString());
    }

    @Test
    public void rotationKeepsTheBillingHelperAndTheEditorState() {
        launch();
        BillingHelper helper = activity.billingHelper;
        Host.tap(activity, 1, R.id.var_a);
        FormulaTag selected = activity.selectedTag();
        // The new instance must hold the same helper and selected tag objects, and with a cell
        // still selected the editor field stays enabled.
        controller.recreate();
        activity = controller.get();
        assertSame(helper, activity.billingHelper);
        assertSame(selected, activity.selectedTag());
        assertTrue(((EditText) activity.findViewById(R.id.et_edit)).isEnabled());
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");
    }

    @Test
    public void restoreAfterProcessDeathSetsBillingUpAgain() {
        launch();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A new activity built from the saved bundle shares no objects with the old one, so
        // billingHelper must be built again; START_COUNTER staying at 1 shows this restore is not
        // counted as a launch.
        activity = Robolectric.buildActivity(ActivityMain.class).setup(saved).get();
        assertNotNull(activity.billingHelper);
        assertEquals(1, prefs().getLong("START_COUNTER", 0));
        Host.expectRows(activity, "3 + 4 = 7", "5 * 6 = 30");
    }

    @Test
    public void upgradeMovesVersionOneFormulasToWorkbookOne() {
        // Writes the version 1 schema by hand into the app's database file before the first
        // launch, so the app opens an old file.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("formulator");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table workbook(_id integer primary key autoincrement, wb_name text not null)");
        db.execSQL("create table formula(_id integer primary key autoincrement, f_workbook_id integer not null, "
                + "f_weight double not null, f_variable_a_id integer not null, f_variable_a_id_default integer not null, "
                + "f_operation text not null, f_variable_b_id integer not null, f_variable_b_id_default integer not null, "
                + "f_result_id integer not null, f_comment text)");
        db.execSQL("create table vars(_id integer primary key autoincrement, v_value double not null)");
        db.execSQL("insert into workbook(wb_name) values (?)", new Object[] {"Old"});
        db.execSQL("insert into vars(v_value) values (?), (?), (?)", new Object[] {1, 2, 3});
        // Workbook "Old" gets _id 1 while this formula points at workbook 0, and vars 1, 2, 3 hold
        // values 1, 2, 3; after launch the formula must show on the page titled Old as 1 + 2 = 3.
        db.execSQL("insert into formula(f_workbook_id, f_weight, f_variable_a_id, f_variable_a_id_default, f_operation, "
                + "f_variable_b_id, f_variable_b_id_default, f_result_id) values (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {0, 1, 1, 1, "+", 2, 2, 3});
        db.setVersion(1);
        db.close();

        launch();
        assertEquals("Old", Host.title(activity));
        Host.expectRows(activity, "1 + 2 = 3");
    }
}
