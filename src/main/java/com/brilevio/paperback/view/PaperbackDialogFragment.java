/*
 * A dialog fragment with no window title whose content is inflated from the dialog layout and
 * filled from values given through chained setters before it is shown. Title, message and icon are
 * made visible only when their resource id is set. The two buttons keep the layout's text unless a
 * text id is given, and each runs its optional listener and then dismisses the dialog.
 */
package com.brilevio.paperback.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.brilevio.paperback.R;
import com.brilevio.paperback.compat.LayerCompat;

public class PaperbackDialogFragment extends DialogFragment {

    /**
     * For every id here, zero means not set. The values live only in these fields and are read in
     * onCreateView.
     */
    private int titleResId, messageResId, iconResId, positiveTextResId, negativeTextResId;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    /**
     * Each setter returns this so calls can be chained. Values must be set before the view is
     * created, as onCreateView is where they are applied.
     */
    public PaperbackDialogFragment setIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public PaperbackDialogFragment setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public PaperbackDialogFragment setNegativeTextResId(int negativeTextResId) {
        this.negativeTextResId = negativeTextResId;
        return this;
    }

    public PaperbackDialogFragment setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public PaperbackDialogFragment setPositiveTextResId(int positiveTextResId) {
        this.positiveTextResId = positiveTextResId;
        return this;
    }

    public PaperbackDialogFragment setMessageResId(int messageResId) {
        this.messageResId = messageResId;
        return this;
    }

    public PaperbackDialogFragment setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested before any content is set, since a window accepts
        // requestFeature only then.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog, container);
        LayerCompat.setSoftwareLayer(view.findViewById(R.id.dialog_separator_0));
        if (titleResId != 0) {
            PaperbackTextView title = (PaperbackTextView)view.findViewById(R.id.dialog_title);
            // The title is set in bold family 0 and upper case; the message below uses regular
            // family 1.
            title.applyTypeface(0, Typeface.BOLD);
            title.applyUppercase();
            title.setText(titleResId);
            title.setVisibility(View.VISIBLE);
        }
        if (messageResId != 0) {
            PaperbackTextView message = (PaperbackTextView)view.findViewById(R.id.dialog_text);
            message.applyTypeface(1, Typeface.NORMAL);
            message.setText(messageResId);
            message.setVisibility(View.VISIBLE);
        }
        if (iconResId != 0) {
            ImageView dialogDrawable = (ImageView)view.findViewById(R.id.dialog_drawable);
            dialogDrawable.setImageResource(iconResId);
            dialogDrawable.setVisibility(View.VISIBLE);
        }

        PaperbackButton positive = (PaperbackButton)view.findViewById(R.id.dialog_positive_button);
        if (positiveTextResId != 0)
            positive.setText(positiveTextResId);
        // The listener runs first, and dismiss follows even when no listener was set, so either
        // button closes the dialog.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveListener != null)
                    positiveListener.onClick(view);
                dismiss();
            }
        });

        PaperbackButton negative = (PaperbackButton)view.findViewById(R.id.dialog_negative_button);
        if (negativeTextResId != 0)
            negative.setText(negativeTextResId);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeListener != null)
                    negativeListener.onClick(view);
                dismiss();
            }
        });

        return view;
    }
}
