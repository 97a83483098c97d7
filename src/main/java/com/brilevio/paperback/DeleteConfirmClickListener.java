/*
 * Confirms deletion of the long-pressed attachment: it hides the dialog, removes the attachment
 * from the adapter's list, passes it to prepareAttachment to start the delete and file-transfer
 * tasks, and refreshes the pager.
 */
package com.brilevio.paperback;

import android.view.View;

class DeleteConfirmClickListener implements View.OnClickListener {
    DeleteConfirmClickListener(AttachmentLongClickListener longClickListener, View dialog) {
        this.longClickListener = longClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((ActivityWithActionBar) longClickListener.adapter.activity).hideView(dialog, 0);

        longClickListener.adapter.pager.selectPreviousPage();
        longClickListener.adapter.attachments.remove(longClickListener.attachment);
        longClickListener.adapter.prepareAttachment(longClickListener.attachment);
        longClickListener.adapter.notifyDataSetChanged();

        // With the last photo removed, getCount returns 0 and the pager is hidden rather than left
        // empty.
        if (longClickListener.adapter.attachments.size() < 1)
            longClickListener.adapter.pager.setVisibility(View.GONE);
    }

    final AttachmentLongClickListener longClickListener;
    final View dialog;
}
