/*
 * Handles OK on step one of the reminder dialog. If repeat is checked, it requires at least one
 * day toggle; otherwise it shows a snackbar and stays on step one. It then hides step one, shows
 * the time-picking step two, and attaches step two's cancel and OK listeners. The fields hold the
 * dialog state built in setupDateDialog, and Step2CancelListener and Step2OkListener read them
 * through the instance passed to them.
 */
package com.brilevio.paperback.notif;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;

import codes.taras.bonetcalendar.material.BonetCalendarView;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.SnackbarHelper;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.view.ColorPickerToggle;
import com.brilevio.paperback.view.PaperbackTimePicker;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

final class Step1OkListener implements View.OnClickListener {

    final View dialogView;
    /**
     * Day toggles in order; the elements are ColorPickerToggle, cast where used, and
     * Step2OkListener numbers the toggle at position i as day i + 1.
     */
    final ArrayList dayToggles;
    final ActivityWithActionBar bar;
    final View rootView;
    final NotesAdapter adapter;
    /**
     * The time the dialog was set up; Step2OkListener builds repeating reminders on this date.
     */
    final org.joda.time.DateTime now;
    final NoteData note;
    final BonetCalendarView calendar;

    Step1OkListener(View dialogView, ArrayList dayToggles, ActivityWithActionBar bar, View rootView, NotesAdapter adapter, org.joda.time.DateTime now, NoteData note, BonetCalendarView calendar) {
        this.dialogView = dialogView;
        this.dayToggles = dayToggles;
        this.bar = bar;
        this.rootView = rootView;
        this.adapter = adapter;
        this.now = now;
        this.note = note;
        this.calendar = calendar;
    }

    @Override
    public void onClick(View v) {
        // check if is going to repeat alarm and at least one day is checked
        CheckBox repeat = dialogView.findViewById(R.id.repeat_checkbox);

        if (repeat.isChecked()) {
            boolean dayChecked = false;

            // A single checked toggle is enough to proceed.
            for (int i = 0; i < dayToggles.size(); i++) {
                if (((ColorPickerToggle) dayToggles.get(i)).isChecked()) {
                    dayChecked = true;
                    break;
                }
            }

            if (!dayChecked) {
                SnackbarHelper.show(bar, SnackbarHelper.make(
                        bar.getCoordinatorView(),
                        R.string.check_at_least_one,
                        Snackbar.LENGTH_LONG));
                return;
            }
        }

        bar.hideView(rootView.findViewById(R.id.dialog_remind_step1), 0);
        final View step2 = rootView.findViewById(R.id.dialog_remind_step2);
        step2.setOnTouchListener(ActivityWithActionBar.touchBlocker);
        bar.showView(step2, 0);

        final PaperbackTimePicker picker = (PaperbackTimePicker) step2
                .findViewById(R.id.dialog_remind_time);
        // The picker follows the system 12/24-hour setting each time step two opens.
        picker.setIs24HourView(DateFormat.is24HourFormat(bar));

        LayerCompat.setSoftwareLayer(step2.findViewById(R.id.dialog_remind_step2_separator_0));

        // New listeners are set on each OK and replace the earlier ones, so step two always acts
        // on this instance's note and views.
        step2.findViewById(R.id.dialog_remind_step2_cancel)
                .setOnClickListener(new Step2CancelListener(this));
        step2.findViewById(R.id.dialog_remind_step2_ok)
                .setOnClickListener(new Step2OkListener(this, picker));

    }
}
