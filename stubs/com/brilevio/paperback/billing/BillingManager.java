// Stand-in for the app-store billing of Paperback Plus (BillingManager): no store here, so every check
// answers unpaid (state 0) on the UI thread, the purchase flow ends unpaid and every promo code is
// refused. Only a test's own call to setStateForTest may set another state.
package com.brilevio.paperback.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class BillingManager {

    /** States: -1 check failed, 0 not owned, 1 purchased, 2 promo. */
    public interface BillingStateListener {
        void onBillingState(int state);
    }

    private static volatile int state = 0;

    /** For tests only: the state every later answer gives. A test that sets it sets 0 back. */
    public static void setStateForTest(int newState) {
        state = newState;
    }

    static int state() {
        return state;
    }

    public static void verifyPromo(Activity activity, BillingStateListener listener, boolean interactive, String accountName) {
        answer(listener);
    }

    /** The offer of Plus; its purchase button starts the purchase flow. The listener may be null. */
    public static void showPurchaseDialog(final Activity activity, final BillingStateListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(text(activity, "paperback_plus", "Paperback Plus"))
                .setPositiveButton(text(activity, "purchase", "Purchase"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startBillingFlow(activity, listener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** There is no store to buy from: the flow ends with the state unchanged. */
    public static void startBillingFlow(Activity activity, BillingStateListener listener) {
        answer(listener);
    }

    public static void redeemPromoCode(Activity activity, BillingStateListener listener, String accountName, String promoCode) {
        Toast.makeText(activity, text(activity, "no_such_promo", "No such promo code"), Toast.LENGTH_SHORT).show();
        answer(listener);
    }

    public static String billingStateName(int state) {
        switch (state) {
            case -1:
                return "CHECK_FAILED";
            case 0:
                return "FREE";
            case 1:
                return "PURCHASED";
            case 2:
                return "PROMO";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    private static void answer(BillingStateListener listener) {
        if (listener != null) {
            new BackgroundTask(listener).start();
        }
    }

    // The app's string of that name where it has one, else the plain text.
    private static String text(Context context, String name, String plain) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : plain;
    }
}
