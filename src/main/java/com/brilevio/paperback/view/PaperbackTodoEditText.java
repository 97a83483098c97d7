/*
 * An edit text that behaves like PaperbackEditText, except that applyTypeface returns this
 * subclass type so chained calls keep access to it.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.util.AttributeSet;

public class PaperbackTodoEditText extends PaperbackEditText {

    public PaperbackTodoEditText(Context context) {
        super(context);
    }

    public PaperbackTodoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaperbackTodoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public PaperbackTodoEditText applyTypeface(int family, int style) {
        getPaint().setAntiAlias(true);
        setTypeface(FontLoader.getTypeface(family, style));
        return this;
    }
}
