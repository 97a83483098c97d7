// Stand-in for the billing library's pending answer (BackgroundTask): hands the billing state to a
// listener on the UI thread, unless cancel() comes first.
package com.brilevio.paperback.billing;

import android.os.Handler;
import android.os.Looper;

public class BackgroundTask implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BillingManager.BillingStateListener listener;

    BackgroundTask(BillingManager.BillingStateListener listener) {
        this.listener = listener;
    }

    void start() {
        handler.post(this);
    }

    @Override
    public void run() {
        listener.onBillingState(BillingManager.state());
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }
}
