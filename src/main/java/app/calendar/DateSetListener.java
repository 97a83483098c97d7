/*
 * Callback that receives a chosen date as separate year, month and day values.
 */
package app.calendar;

public interface DateSetListener {

    void onDateSelected(int year, int month, int day);

}
