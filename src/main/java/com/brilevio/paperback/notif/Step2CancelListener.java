package com.brilevio.paperback.notif;

import android.view.View;

import com.brilevio.paperback.R;

/**
 * Closes the time step without saving anything.
 */
class Step2CancelListener implements View.OnClickListener {

    final Step1OkListener outer;

    Step2CancelListener(Step1OkListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.bar.showView(outer.rootView.findViewById(R.id.dialog_remind_step2), 0);
    }
}
