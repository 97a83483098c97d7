/*
 * Closes the delete dialog, reaching the activity through the long-click listener's adapter, and
 * leaves the attachment list, adapter and pager untouched, so the photo stays.
 */
package com.brilevio.paperback;

import android.view.View;

class DeleteCancelClickListener implements View.OnClickListener {
    DeleteCancelClickListener(AttachmentLongClickListener longClickListener, View dialog) {
        this.longClickListener = longClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((ActivityWithActionBar) longClickListener.adapter.activity).hideView(dialog, 0);
    }

    final AttachmentLongClickListener longClickListener;
    final View dialog;
}
