/*
 * Main screen: places one formula editor fragment in fragment_container and forwards dialog, click
 * and list-host callbacks to whatever editor currently sits there. It also runs an in-app billing
 * helper whose inventory queries and purchase results set the premium flag. Premium hides the
 * banner ad and tells the editor; otherwise the editor gets the launch count so it can prompt for
 * premium. Launches are counted in preferences, and that count together with a rated flag decides
 * when the back key opens a rating screen. Across configuration changes the helper, fragment and
 * flag travel in RetainedState instead of being rebuilt.
 */
package com.jalrenor.labs.spreadsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Most callbacks look up the fragment in fragment_container on each call rather than using
 * fragmentTabs, so they follow whatever fragment is showing now.
 */
public class ActivityMain extends FragmentActivity implements View.OnClickListener, OperationDialog.ChangeOperationDialogListener, FormulaListFragment.FormulaListHost, RefreshReceiver.OnRefreshListener {
    /**
     * Set to the newly added editor on a fresh start, or taken from RetainedState on recreation;
     * the callbacks below never read it.
     */
    private FormulaEditorFragment fragmentTabs;
    /**
     * Holds the most recently begun transaction and is only passed along in RetainedState;
     * onKeyDown overwrites it when it opens the rating screen.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * False until an inventory query finds the "full" purchase or a purchase of "full" completes;
     * refreshPremiumState reads it.
     */
    private boolean premium = false;
    /**
     * Created only inside the successful billing setup callback, so it stays null if setup fails
     * or state was retained.
     */
    private RefreshReceiver purchaseReceiver;
    /**
     * Null until onCreate assigns it; onActivityResult and the setup callback check for null
     * before using it.
     */
    BillingHelper billingHelper;
    private AdView adView;
    /**
     * Passed to queryInventoryAsync both after setup succeeds and on each refresh broadcast.
     */
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public final void onQueryInventoryFinished(final BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                String str = "Failed to query inventory: " + String.valueOf(result);
                logError(str);
                return;
            } else {
                // Overwrites the flag on each successful query, so the result depends only on
                // whether the inventory holds a purchase under the key "full".
                ActivityMain.this.premium = inventory.purchases.get("full") != null;
                refreshPremiumState();
                Log.d("ActivityMain", "Formulator type: " + (premium ? "PREMIUM" : "NOT PREMIUM"));
            }
        }
    };

    /**
     * Called from onCreate, after each inventory query and after a purchase; when the container
     * holds some other fragment, such as the rating screen, only the ad part runs.
     */
    private void refreshPremiumState() {
        if (premium) {
            adView.setVisibility(View.GONE);
            // The view is hidden first; the ad listener set in onCreate is the only place that
            // makes it visible again.
            adView.destroy();

            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
                ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onPremiumPurchased();
            }
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
                ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).maybeShowPremiumPrompt(getStartCounter());
            }
        }
    }

    /**
     * Returns 0 before onCreate has ever written the counter.
     */
    private synchronized long getStartCounter() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getLong("START_COUNTER", 0L);
    }

    /**
     * Once set, WAS_RATED is never cleared here, so onKeyDown stops offering the rating screen for
     * good.
     */
    public final synchronized void markRated() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WAS_RATED", true);
        // commit writes synchronously, so the flag is on disk before this method returns.
        editor.commit();
    }

    /**
     * Failures leave premium unchanged; a successful purchase of any SKU other than "full" is
     * ignored.
     */
    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public final void onPurchaseFinished(final BillingResult result, final Purchase info) {
            if (result.isFailure()) {
                String str = "Error purchasing: ";
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                sb.append(result);
                return;
            }
            if (info.sku.equals("full")) {
                showAlert(getString(R.string.premium_thx));
                premium = true;
                refreshPremiumState();
            }
        }
    };

    /**
     * Each billing error routed here both logs and pops up an alert.
     */
    final void logError(String message) {
        Log.e("ActivityMain", "*** Error: " + message);
        showAlert("Error: " + message);
    }

    @Override
    public final void onChangeCancelled() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onChangeCancelled();
        }
    }

    /**
     * Invoked through RefreshReceiver when the purchases-updated broadcast arrives, so premium is
     * re-read from a fresh inventory.
     */
    @Override
    public final void onRefresh() {
        Log.d("ActivityMain", "Received broadcast notification. Querying inventory.");
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.BillingBusyException e) {
            // A busy helper is reported once and not retried; the next broadcast triggers another
            // query.
            logError("Error querying inventory. Another async operation in progress.");
        }
    }

    final void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        bld.setPositiveButton(android.R.string.ok, null);
        Log.d("ActivityMain", "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public final void onOperationChanged(FormulaTag ref, String newExpr) {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onOperationChanged(ref, newExpr);
        }
    }

    @Override
    public final FormulaTag selectedTag() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            return ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).selectedRef;
        } else {
            throw new IllegalStateException("FragmentTabs not found");
        }
    }

    @Override
    public final int getHelpStep() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            return ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).helpStep;
        } else {
            throw new IllegalStateException("FragmentTabs not found");
        }
    }

    @Override
    public final ArrayList<FormulaTag> getHighlightedTags() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            return ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).highlighted;
        } else {
            throw new IllegalStateException("FragmentTabs not found");
        }
    }

    @Override
    public final void refresh() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).refreshPages();
        } else {
            throw new IllegalStateException("FragmentTabs not found");
        }
    }


    /**
     * We have got result from the activity.
     * For Google In-App Billing this method will handle what to do after
     * the purchase flow activity has returned result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no helper the result is dropped without calling super.
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Only results the helper does not claim reach the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
            ((FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Loading starts at once; the view stays hidden until onAdLoaded fires and stays gone if
        // loading fails.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public final void onAdFailedToLoad(int error) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public final void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        // Hidden by default so an empty banner never takes space before an ad arrives.
        adView.setVisibility(View.GONE);
        // Fresh start only. A recreated activity gets its editor back from the saved state, and the
        // launch counter is not bumped again.
        if (savedInstanceState == null) {
            fragmentTabs = new FormulaEditorFragment();
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragmentTabs);
            fragmentTransaction.commit();
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            long numStarts = prefs.getLong("START_COUNTER", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // Example: a stored 0 becomes 1 on the first fresh launch, 1 becomes 2 on the next;
            // recreations leave it unchanged.
            editor.putLong("START_COUNTER", numStarts + 1L);
            editor.commit();
        }
        // On recreation after a configuration change, the helper, fragment and flag come from
        // RetainedState, so billing is not set up twice. With nothing retained, as after the process
        // was killed, billing is set up anew.
        if (getLastCustomNonConfigurationInstance() == null) {
            // Create the helper, passing it our context and the public key to verify signatures with

            Log.d("ActivityMain", "Creating IAB helper.");
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            billingHelper = new BillingHelper(this, base64EncodedPublicKey);

            // enable debug logging (for a production release, disable this and the verbose logging by default)
            billingHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d("ActivityMain", "Starting setup.");
            BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
                @Override
                public void onIabSetupFinished(final BillingResult result) {
                    Log.d("ActivityMain", "Setup finished.");
                    if (!result.isSuccess()) {
                        logError("Problem setting up in-app billing: " + String.valueOf(result));
                        return;
                    }
                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null) return;

                    // Registering only after setup succeeds means onRefresh can never query a
                    // helper that is not ready.
                    purchaseReceiver = new RefreshReceiver(ActivityMain.this);
                    IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, intentFilter);

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("ActivityMain", "Setup successful. Querying inventory.");
                    try {
                        billingHelper.queryInventoryAsync(inventoryListener);
                    } catch (BillingHelper.BillingBusyException e) {
                        logError("Error querying inventory. Another async operation in progress.");
                    }
                }
            };
            // Returns at once; premium stays false until the listener's inventory query comes
            // back.
            billingHelper.startSetup(setupListener);
        } else {
            // onRetainCustomNonConfigurationInstance in this class returns a RetainedState, which
            // is what makes this cast hold.
            RetainedState state = (RetainedState) getLastCustomNonConfigurationInstance();
            fragmentTabs = state.fragmentTabs;
            fragmentTransaction = state.fragmentTransaction;
            billingHelper = state.billingHelper;
            premium = state.premium;
        }

        // Runs before billing answers, so on a fresh start the ad stays up and the editor gets the
        // prompt call; a later inventory result calls this again with the real flag.
        refreshPremiumState();
        // Keeps the soft keyboard in whatever state it already had instead of letting the window
        // change it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view may already have been destroyed by refreshPremiumState by this point.
        adView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first clears an editor selection, then may show the rating screen, and only
        // otherwise falls through to the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FormulaEditorFragment) {
                FormulaEditorFragment editor = (FormulaEditorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (editor.selectedRef != null) {
                    editor.clearSelection();
                    return true;
                } else {
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    boolean wasRated = prefs.getBoolean("WAS_RATED", false);
                    long startCount = getStartCounter();
                    // Example: START_COUNTER 4 and not rated shows the rating screen; 3 or 5 lets
                    // back behave as usual.
                    if (!wasRated && startCount % 2 == 0) {
                        RateDialogFragment rateFragment = new RateDialogFragment();
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // replace removes the editor from the container, so from then on the
                        // forwarding methods find no editor and the host getters throw.
                        fragmentTransaction.replace(R.id.fragment_container, rateFragment);
                        fragmentTransaction.commit();
                        return true;
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Captures the helper, fragment, last transaction and premium flag so the next onCreate
        // skips billing setup.
        return new RetainedState(fragmentTabs, fragmentTransaction, billingHelper, premium);
    }

    /**
     * Immutable holder read back by onCreate through getLastCustomNonConfigurationInstance.
     */
    final class RetainedState {
        final FormulaEditorFragment fragmentTabs;
        final FragmentTransaction fragmentTransaction;
        final BillingHelper billingHelper;
        final boolean premium;

        private RetainedState(FormulaEditorFragment fragmentTabs, FragmentTransaction fragmentTransaction, BillingHelper billingHelper, boolean premium) {
            this.fragmentTabs = fragmentTabs;
            this.fragmentTransaction = fragmentTransaction;
            this.billingHelper = billingHelper;
            this.premium = premium;
        }
    }
}
