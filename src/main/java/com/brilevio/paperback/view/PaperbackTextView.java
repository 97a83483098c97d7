/*
 * A TextView with chainable helpers that switch to all caps or to an anti-aliased FontLoader
 * typeface chosen by family index and style.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PaperbackTextView extends TextView {

    public PaperbackTextView(Context context) {
        super(context);
    }

    public PaperbackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaperbackTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PaperbackTextView applyUppercase() {
        setAllCaps(true);
        return this;
    }

    /**
     * Returns this so calls can follow one another on the same view, as the dialog fragment does
     * with applyTypeface and applyUppercase.
     */
    public PaperbackTextView applyTypeface(int family, int style) {
        getPaint().setAntiAlias(true);
        setTypeface(FontLoader.getTypeface(family, style));
        return this;
    }
}
