/*
 * Checks that the navigator steps across a year boundary in both directions and keeps its own
 * current month between calls. It also checks that each month it returns formats its month name
 * and year for display.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MonthNavigatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void movesAcrossTheYearEndBothWaysAndNamesTheMonth() {
        // Months are zero-based here: 11 is December, as the later "December 2016" assertion
        // shows.
        MonthNavigator navigator = new MonthNavigator(new CalendarMonth(context, 2016, 11));

        CalendarMonth next = navigator.moveToNextMonth(context);
        assertEquals(2017, next.getYear());
        assertEquals(0, next.getMonth());
        assertEquals("January 2017", next.toString());

        // Moving back starts from January 2017, the month the navigator holds after the forward
        // step, not from the month it was built with.
        CalendarMonth back = navigator.moveToPreviousMonth(context);
        assertEquals(2016, back.getYear());
        assertEquals(11, back.getMonth());
        assertEquals("December 2016", back.toString());
    }
}
