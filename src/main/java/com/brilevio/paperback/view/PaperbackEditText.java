/*
 * An EditText that can apply a FontLoader typeface. After setNoFullscreen is called, it rewrites
 * the keyboard options it reports so a Done action becomes Next and the Enter key keeps its
 * action.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class PaperbackEditText extends EditText {

    /**
     * Set only through setNoFullscreen and never reset.
     */
    boolean noFullscreen = false;

    public PaperbackEditText(Context context) {
        super(context);
    }

    public PaperbackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaperbackEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PaperbackEditText setNoFullscreen() {
        noFullscreen = true;
        return this;
    }

    public PaperbackEditText applyTypeface(int family, int style) {
        getPaint().setAntiAlias(true);
        setTypeface(FontLoader.getTypeface(family, style));
        return this;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super fills outAttrs first, so the rewrite works on its final values. For example,
        // options 6 (Done) become 5 (Next): XOR with the action clears those bits, then NEXT is
        // ORed in. The no-enter-action flag is cleared after that.
        if (noFullscreen) {
            InputConnection connection = super.onCreateInputConnection(outAttrs);
            int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
            if (imeActions == EditorInfo.IME_ACTION_DONE) {
                outAttrs.imeOptions ^= imeActions;
                outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
            }
            if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
            return connection;
        } else
            return super.onCreateInputConnection(outAttrs);
    }
}
