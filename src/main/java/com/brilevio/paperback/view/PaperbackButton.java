/*
 * A button drawn anti-aliased, in all caps, in the bold style of FontLoader family 0, with the
 * style applied in every constructor.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class PaperbackButton extends Button {

    public PaperbackButton(Context context) {
        super(context);
        applyStyle();
    }

    public PaperbackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public PaperbackButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    /**
     * May be called again at any time; each call sets the same three properties.
     */
    public void applyStyle() {
        getPaint().setAntiAlias(true);
        setTypeface(FontLoader.getTypeface(0, Typeface.BOLD));
        setAllCaps(true);
    }
}
