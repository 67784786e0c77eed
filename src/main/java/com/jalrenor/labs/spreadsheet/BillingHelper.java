/*
 * Wraps the Play Store billing service. startSetup binds it and, once connected, checks in-app
 * support, records subscription support and sets setupDone. queryInventoryAsync, and
 * handleActivityResult once its request code matches, need that setup and throw
 * IllegalStateException without it. queryInventoryAsync reads owned purchases on a new thread and
 * posts its answer to the main thread; handleActivityResult turns a purchase activity's result
 * into a BillingResult for purchaseListener. A purchase's JSON counts only after an RSA signature
 * check against the constructor's Base64 key. asyncInProgress lets one asynchronous operation run
 * at a time, and a service disconnect marks the helper disposed, which nothing here undoes.
 */
package com.jalrenor.labs.spreadsheet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3): binds it, queries the owned
 * purchases and finishes a purchase flow. A purchase counts only when its signature verifies with
 * the public key the helper was given. One asynchronous operation runs at a time.
 */
public final class BillingHelper {

    /**
     * Called with code 3 when no service resolves, -1001 on a remote failure, and otherwise with
     * the in-app support check's answer; never called if the service never connects.
     */
    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    /**
     * Called on the main thread after the busy flag has been cleared.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * info is null unless the result is a success.
     */
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * Thrown when an asynchronous operation starts while another one is running.
     */
    public static final class BillingBusyException extends Exception {
        /**
         * Thrown only by flagStartAsync, so the caller can retry once the running operation ends.
         */
        BillingBusyException(final String message) {
            super(message);
        }
    }

    private static final String TAG = "BillingHelper";

    /**
     * Used both to bind the service and to supply the package name the billing calls need.
     */
    final Context context;
    private final String publicKey;
    /**
     * Set on connect and cleared on disconnect; the billing calls in this class go through it.
     */
    IInAppBillingService service;
    /**
     * Stays false unless the "subs" check during a successful setup answers 0.
     */
    boolean subscriptionsSupported = false;
    /**
     * Becomes true only when the "inapp" check answers 0; checkSetupDone reads it.
     */
    private boolean setupDone = false;
    /**
     * Set only by onServiceDisconnected; from then on checkNotDisposed throws in startSetup,
     * queryInventoryAsync and a matching handleActivityResult.
     */
    private boolean disposed = false;
    private boolean debugLogging = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync; asyncOperation names the running
     * operation for the busy message.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";
    /**
     * The request code, listener and item type of the purchase flow in progress.
     */
    int requestCode;
    /**
     * handleActivityResult notifies it; when it is null the result is only logged.
     */
    OnPurchaseFinishedListener purchaseListener;
    String purchasingItemType;

    /**
     * Keeps the application context, since the helper outlives the activity on rotation.
     */
    public BillingHelper(final Context context, final String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public final void enableDebugLogging(final boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the billing service. The listener hears once the service has answered, or at once
     * when no billing service is installed.
     */
    public final void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the service intent explicit, which bindService requires on
        // Android 5.0 and later.
        intent.setPackage("com.android.vending");
        // With no matching service the listener hears code 3 ("Billing unavailable") at once and
        // setupDone stays false.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
            return;
        }
        logDebug("Binding the billing service.");
        // Connection callbacks arrive on the main thread, so setup results reach the listener
        // there.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                final String packageName = context.getPackageName();
                final BillingResult result;
                try {
                    // A nonzero answer becomes the setup result as it is, and setupDone stays
                    // false.
                    final int response = service.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        result = new BillingResult(response, "Error checking for billing v3 support.");
                    } else {
                        // Subscription support is optional, so its failure still leaves setup
                        // successful.
                        subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == 0;
                        setupDone = true;
                        result = new BillingResult(0, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    // Returns early because result may be unassigned here; the listener still
                    // hears exactly once.
                    listener.onIabSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(result);
            }

            /**
             * The connection is gone, so this helper can't be used again.
             */
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
                disposed = true;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads the owned purchases off the main thread and answers on it. A failed query answers
     * with its error and an empty inventory.
     */
    public final void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws BillingBusyException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Marked busy on the caller's thread before the worker starts, so a second call throws
        // BillingBusyException at once.
        flagStartAsync("refresh inventory");
        // Bound to the main looper so the listener and flagEndAsync run there whatever thread the
        // worker uses.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result = new BillingResult(0, "Inventory refresh successful.");
                try {
                    queryPurchases(inventory);
                } catch (SpreadsheetException e) {
                    // The exception carries the BillingResult to report in place of success.
                    result = e.detail;
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag before the listener lets the listener start another
                        // asynchronous operation.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private void queryPurchases(final Inventory inventory) throws SpreadsheetException {
        try {
            // Passes no continuation token and reads only the bundle that comes back.
            final Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
            // A bundle without a response code counts as success here.
            final int response = getResponseCodeFromBundle(owned);
            if (response != 0) {
                throw new SpreadsheetException(response, "Error refreshing inventory (querying owned items).");
            }
            final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists are needed to pair each purchase with its signature; a missing one gives
            // -1002, "Bad response received".
            if (data == null || signatures == null) {
                throw new SpreadsheetException(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // Entry i of the data list is checked against entry i of the signature list.
            for (int i = 0; i < data.size(); i++) {
                if (verify(data.get(i), signatures.get(i))) {
                    final Purchase purchase = new Purchase(data.get(i));
                    // Keyed by sku, so a later purchase with the same sku replaces an earlier one.
                    inventory.purchases.put(purchase.sku, purchase);
                } else {
                    // A bad signature drops that purchase only; the query still succeeds.
                    logError("Purchase signature verification failed, not owned: " + data.get(i));
                }
            }
        } catch (RemoteException e) {
            // Service failures map to -1001 and unparsable JSON to -1002, the codes
            // getResponseDesc describes.
            throw new SpreadsheetException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new SpreadsheetException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * True only when the signature over data verifies with the helper's public key (SHA1withRSA,
     * both in Base64).
     */
    private boolean verify(final String data, final String signature) {
        try {
            // A new Signature each call, so the worker thread and main thread share no verifier
            // state.
            final Signature check = Signature.getInstance("SHA1withRSA");
            // The key is decoded as an X.509 public key each time; a malformed key throws and the
            // check answers false.
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The UTF-8 bytes of the JSON string are what must match the signed bytes.
            check.update(data.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logError("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Finishes the purchase flow started with requestCode and tells its listener. Returns false
     * for any other request code.
     */
    public final boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes return before any state check, so the activity can pass every result
        // through here.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ends the busy state before any branch, so even a failed purchase frees the helper.
        flagEndAsync();
        BillingResult result;
        Purchase purchase = null;
        // Without data the code is never read; with data, missing extras count as 0.
        final int response = data == null ? 0 : getResponseCodeFromBundle(data.getExtras());
        // Order matters: RESULT_OK with code 0 succeeds, RESULT_CANCELED gives -1005 whatever the
        // code, and anything else keeps a nonzero code, so RESULT_OK with code 7 gives 7, "Item
        // already owned".
        if (data == null) {
            result = new BillingResult(-1002, "Null data in purchase result.");
        } else if (resultCode == Activity.RESULT_OK && response == 0) {
            final String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (json == null || signature == null) {
                result = new BillingResult(-1008, "The purchase result lacks its data or signature.");
            } else if (!verify(json, signature)) {
                result = new BillingResult(-1003, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(json);
                    result = new BillingResult(0, "Success.");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else {
            // Any other answer is a failure, even one that carries no error code.
            result = new BillingResult(response != 0 ? response : -1006, "Problem purchasing item.");
        }
        logDebug("Purchase finished: " + result);
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        // True whenever the request code matched, even if the purchase failed.
        return true;
    }

    /**
     * Called first in each public entry point that uses the service.
     */
    final void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("The billing helper was disposed of, so it can't be used.");
        }
    }

    /**
     * The operation name goes into both the log and the exception message.
     */
    final void checkSetupDone(final String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): billing is not set up.");
            throw new IllegalStateException("Billing is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Not synchronized, so it relies on being called from one thread, as the main-thread callers
     * here do.
     */
    final void flagStartAsync(final String operation) throws BillingBusyException {
        if (asyncInProgress) {
            throw new BillingBusyException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the name too, so a later busy message names only a running operation.
     */
    final void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    final void logDebug(final String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    final void logError(final String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    /**
     * A missing response code means success, as the billing service leaves it out then.
     */
    final int getResponseCodeFromBundle(final Bundle bundle) {
        final Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Casting to Number accepts an Integer or a Long code; any other type throws
        // ClassCastException.
        return code == null ? 0 : ((Number) code).intValue();
    }

    /**
     * Codes 0 to 8 come from the billing service and negative codes from this helper; any other
     * code is described by its number.
     */
    static String getResponseDesc(final int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1001: return "Remote exception during initialization";
            case -1002: return "Bad response received";
            case -1003: return "Purchase signature verification failed";
            case -1004: return "Send intent failed";
            case -1005: return "User cancelled";
            case -1006: return "Unknown purchase response";
            case -1008: return "Missing purchase data";
            case -1009: return "Subscriptions not available";
            default: return "Unknown response " + code;
        }
    }
}
