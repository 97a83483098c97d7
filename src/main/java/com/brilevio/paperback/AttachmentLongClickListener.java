/*
 * Shows the shared delete dialog when a photo page is long-pressed, unless the note card is
 * expanded. It gives the dialog's cancel and OK buttons new listeners that hold this object, and
 * they reach the adapter and the attachment to delete through it. Each long press replaces the
 * listeners set by the previous one.
 */
package com.brilevio.paperback;

import android.graphics.Typeface;
import android.view.View;

import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.view.PaperbackTextView;

class AttachmentLongClickListener implements View.OnLongClickListener {
    AttachmentLongClickListener(NotePhotosAdapter photoAdapter, Attachment attachment) {
        this.adapter = photoAdapter;
        this.attachment = attachment;
    }

    @Override
    public boolean onLongClick(View v) {
        // While the card is expanded the press is still consumed, since true is returned, but no
        // dialog opens.
        if (adapter.lock.isExpanded())
            return true;

        // The casts require an ActivityWithActionBar whose current fragment is a NoteFragment; any
        // other type throws ClassCastException.
        View dialog = ((NoteFragment) ((ActivityWithActionBar) adapter.activity).getCurrentFragment()).getCoordinatorView().findViewById(R.id.dialog_delete);

        ((ActivityWithActionBar) adapter.activity).hideOverflowMenu();
        ((ActivityWithActionBar) adapter.activity).showView(dialog, 0);

        ((PaperbackTextView) dialog.findViewById(R.id.dialog_delete_text)).applyTypeface(0, Typeface.BOLD).applyUppercase()
                .setText(R.string.alert_delete_attachment);

        LayerCompat.setSoftwareLayer(dialog.findViewById(R.id.dialog_delete_separator_0));

        dialog.findViewById(R.id.dialog_delete_cancel).setOnClickListener(new DeleteCancelClickListener(this, dialog));
        dialog.findViewById(R.id.dialog_delete_ok).setOnClickListener(new DeleteConfirmClickListener(this, dialog));

        return true;
    }

    final NotePhotosAdapter adapter;
    final Attachment attachment;
}
