/*
 * Checks in-app billing as ActivityMain uses it: an unpaid start, the periodic premium prompt, a
 * missing service, a verified purchase and the helper's busy and setup guards. Each test gets its
 * own BillingServiceStandIn, filled with addPurchase before install when a purchase is needed.
 * purchasesUpdated() broadcasts the purchases-updated action, which makes the app query purchases
 * again, and alerts() reads the messages of the alert dialogs still showing to see what that query
 * reported.
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private static final String FULL = "{\"productId\":\"full\"}";
    private final BillingServiceStandIn store = new BillingServiceStandIn();
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;

    private void launch() {
        controller = Host.start();
        activity = controller.get();
        Host.skipTutorial(activity);
    }

    /**
     * Premium counts as not owned while the activate-premium menu item is visible.
     */
    private boolean premiumOffered() {
        return Host.options(activity).findItem(R.id.menu_activate_premium).isVisible();
    }

    /** The messages of the alerts on screen. */
    private List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so isShowing filters them; a null message
            // is added as "null".
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    private void purchasesUpdated() {
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.waitFor(() -> true);
    }

    /** A purchase of "full" signed with a key the test makes; returns that key's public half. */
    private String signedPurchase() throws Exception {
        // A fresh RSA pair per call; SHA1withRSA signs the UTF-8 bytes of FULL, the same JSON the
        // store returns, so the signature checks only against this key. getEncoded gives the
        // public half in X.509 form, and its Base64 text is what the BillingHelper constructor
        // takes below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(FULL.getBytes(StandardCharsets.UTF_8));
        store.addPurchase(FULL, Base64.getEncoder().encodeToString(signer.sign()));
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Test
    public void unpaidStartOffersPremiumAndBuyEndsUnpaid() {
        Host.installPlayStore(store);
        launch();
        assertNotNull(activity.billingHelper.service);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(premiumOffered());

        shadowOf(activity).clickMenuItem(R.id.menu_activate_premium);
        // The store answers a buy request with response 1, so after the dialog closes and
        // purchases are queried again no error alert shows and premium stays offered.
        Host.dialogFragment(activity, "premium_dialog").findViewById(R.id.btn_buy_premiun).performClick();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("premium_dialog") == null);
        purchasesUpdated();
        assertEquals(Collections.emptyList(), alerts());
        assertTrue(premiumOffered());
    }

    @Test
    public void premiumPromptOnEveryThirdLaunch() {
        Host.installPlayStore(store);
        // Seeded to 2 so this launch makes it 3; the premium dialog must be up at once, and the
        // later button must close it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ActivityMain", Context.MODE_PRIVATE)
                .edit().putLong("START_COUNTER", 2).commit();
        launch();
        Host.dialogFragment(activity, "premium_dialog").findViewById(R.id.btn_later).performClick();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("premium_dialog") == null);
    }

    @Test
    public void withoutABillingServiceSetupShowsAnError() {
        // No service is installed in this test, so setup fails with response 3 and the launch
        // shows it as an alert.
        launch();
        assertTrue(alerts().contains("Error: Problem setting up in-app billing: "
                + "Billing service unavailable on device. (response 3: Billing unavailable)"));
    }

    @Test
    public void aVerifiedPurchaseGivesPremiumThatSurvivesRotation() throws Exception {
        Host.installPlayStore(store);
        String testKey = signedPurchase();
        launch();
        // The purchase is signed with the test's key, so the app's own key rejects it and premium
        // stays offered.
        assertTrue("not owned with the app's own key", premiumOffered());

        // Swaps in a helper built with the test key; the empty callback is enough because the test
        // waits on the service field, and the broadcast then queries again and the purchase
        // verifies.
        activity.billingHelper = new BillingHelper(activity, testKey);
        activity.billingHelper.startSetup(result -> { });
        Host.waitFor(() -> activity.billingHelper.service != null);
        purchasesUpdated();
        Host.waitFor(() -> !premiumOffered());
        shadowOf(activity).clickMenuItem(R.id.menu_add_workbook);
        shadowOf(activity).clickMenuItem(R.id.menu_add_workbook);
        // An unpaid user stops at two workbooks, as WorkbookTest shows, so a third page proves
        // premium lifted the limit.
        Host.waitFor(() -> Host.pager(activity).getAdapter().getCount() == 3);

        controller.recreate();
        activity = controller.get();
        Host.waitFor(() -> Host.list(activity) != null);
        assertFalse(premiumOffered());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void helperRefusesASecondOperationAndReportsAFailedQuery() throws Exception {
        // getPurchases reports failure with response 6, so the query at launch surfaces as the
        // alert awaited below.
        Host.installPlayStore(new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return null;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        });
        launch();
        Host.waitFor(() -> alerts().contains("Error: Failed to query inventory: "
                + "Error refreshing inventory (querying owned items). (response 6: Error)"));

        BillingHelper helper = activity.billingHelper;
        // A helper that never ran startSetup refuses any operation with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new BillingHelper(activity, "").checkSetupDone("query"));
        // The flag stays set for the rest of the test, so the second call throws and the
        // broadcast's query is turned away with the busy alert.
        helper.flagStartAsync("test");
        assertThrows(BillingHelper.BillingBusyException.class, () -> helper.flagStartAsync("second"));
        purchasesUpdated();
        assertTrue(alerts().contains("Error: Error querying inventory. Another async operation in progress."));
    }
}
