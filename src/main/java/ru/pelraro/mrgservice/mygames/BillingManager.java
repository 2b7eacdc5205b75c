/*
 * Registers a broadcast receiver for the purchases-updated action. Each intent it receives is
 * parsed by BillingHelper into a result and a purchase list, which are passed to the listener.
 * connect and disconnect are synchronized and check isRegistered, so repeated calls have no effect
 * and unregisterReceiver is only called on a registered receiver.
 */
package ru.pelraro.mrgservice.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;

final class BillingManager {

    static final String ACTION_PURCHASES_UPDATED = "ru.mrgservice.mygames.billing.PURCHASES_UPDATED";

    private final Context context;
    private final OnPurchasesUpdatedListener listener;
    private final BillingBroadcastReceiver receiver;

    private boolean isRegistered;


    BillingManager(Context context, OnPurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new BillingBroadcastReceiver();
    }

    final synchronized void connect() {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
            // From API 33 on, the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it. Earlier versions use the plain registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            isRegistered = true;
        }
    }

    final synchronized void disconnect() {
        if (isRegistered) {
            context.unregisterReceiver(receiver);
            isRegistered = false;
        }
    }

    final OnPurchasesUpdatedListener getPurchasesUpdatedListener() {
        return listener;
    }

    private final class BillingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so the listener is
            // also called there.
            OperationResult result = BillingHelper.retrieveResult(intent);
            List<Purchase> purchases = BillingHelper.retrievePurchases(intent.getExtras());
            listener.onPurchasesUpdated(result, purchases);
        }
    }

}
