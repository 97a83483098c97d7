/*
 * A TimePicker that starts in 24-hour mode, set right after construction in each of its four
 * constructors.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class PaperbackTimePicker extends TimePicker {

    public PaperbackTimePicker(Context context) {
        super(context);
        use24HourFormat();
    }

    public PaperbackTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        use24HourFormat();
    }

    public PaperbackTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        use24HourFormat();
    }

    public PaperbackTimePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        use24HourFormat();
    }

    /**
     * Runs after super, so it overrides whatever the attributes or platform default chose during
     * construction.
     */
    private void use24HourFormat() {
        setIs24HourView(true);
    }
}
