/*
 * Closes step two of the reminder dialog without saving, hiding it through the activity and root
 * view held by Step1OkListener.
 */
package com.brilevio.paperback.notif;

import android.view.View;

import com.brilevio.paperback.R;

class Step2CancelListener implements View.OnClickListener {

    final Step1OkListener step1;

    Step2CancelListener(Step1OkListener step1) {
        this.step1 = step1;
    }

    @Override
    public void onClick(View v) {
        step1.bar.hideView(step1.rootView.findViewById(R.id.dialog_remind_step2), 0);
    }
}
