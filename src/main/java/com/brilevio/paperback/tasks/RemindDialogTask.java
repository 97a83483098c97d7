/*
 * Builds and shows the reminder dialog for a note. The background step does no work of its own: it
 * posts ShowRemindDialogRunnable to the UI thread. That runnable adds the two dialog step layouts
 * to the container on first use, wires the repeat checkbox and passes the step-one view, weekday
 * toggle list and note color to the date dialog setup. onPostExecute then shows the step-one view.
 * RemindDialogArgs holds the shared state: the runnable fills in toggleColor, weekdayToggles and
 * stepOneView, and the checkbox listener reads them later to switch between the one-time layout
 * and the weekly repeat layout.
 */
package com.brilevio.paperback.tasks;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.R;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.view.ColorPickerToggle;
import com.brilevio.paperback.view.PaperbackTextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class RemindDialogTask extends AsyncTask<RemindDialogTask.RemindDialogArgs, Void, RemindDialogTask.RemindDialogArgs> {

    /**
     * rootView, container, inflater, activity, note and adapter come from the caller; the
     * remaining fields are filled on the UI thread by the runnable.
     */
    public static class RemindDialogArgs {
        View rootView;
        ViewGroup container;
        LayoutInflater inflater;
        ActivityWithActionBar activity;
        NoteData note;
        NotesAdapter adapter;

        int toggleColor;
        ArrayList<ColorPickerToggle> weekdayToggles;

        View stepOneView;

        public RemindDialogArgs(View rootView, ViewGroup container, LayoutInflater inflater, ActivityWithActionBar activity, NoteData note, NotesAdapter adapter) {
            this.rootView = rootView;
            this.container = container;
            this.inflater = inflater;
            this.activity = activity;
            this.note = note;
            this.adapter = adapter;
        }
    }

    @Override
    protected RemindDialogArgs doInBackground(RemindDialogArgs... params) {
        RemindDialogArgs args = params[0];
        args.activity.runOnUiThread(new ShowRemindDialogRunnable(this, args));
        return args;
    }

    @Override
    protected void onPostExecute(RemindDialogArgs result) {
        super.onPostExecute(result);
        // Already on the UI thread here, so this runs at once. It depends on the runnable posted
        // from doInBackground being queued on the main thread ahead of this callback, so
        // stepOneView is already set.
        result.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                result.activity.showView(result.stepOneView, 0);
            }
        });
    }

    static class ShowRemindDialogRunnable implements Runnable {

        final RemindDialogArgs args;

        ShowRemindDialogRunnable(RemindDialogTask scope, RemindDialogArgs args) {
            this.args = args;
        }

        @Override
        public void run() {
            args.activity.hideOverflowMenu();
            CheckBox cb = (CheckBox) args.rootView.findViewById(R.id.repeat_checkbox);
            // A missing checkbox means the dialog layouts are not yet in this container; after
            // both steps are added, the lookup is repeated so cb is no longer null.
            if (cb == null) {
                args.container.addView(args.inflater.inflate(R.layout.common_dialog_remid_step1, args.container, false));
                args.container.addView(args.inflater.inflate(R.layout.common_dialog_remind_step2, args.container, false));
                cb = (CheckBox) args.rootView.findViewById(R.id.repeat_checkbox);
                args.activity.setupActionBar();
            }

            ((PaperbackTextView) args.rootView.findViewById(R.id.repeat_label))
                    .applyTypeface(0, Typeface.BOLD)
                    .applyUppercase();

            // Swatch color resource taken from the note's resolved notebook color; it colors the
            // weekday toggles and is passed to the date dialog.
            args.toggleColor = NotebookColor.getColorResId(NotebookColor.resolveColor(args.activity, args.note));

            final CheckBox finalCheckBox = cb;
            // Tapping anywhere on the row toggles the box, which fires the same checked-change
            // listener as tapping the box itself.
            args.rootView.findViewById(R.id.repeat_checkbox_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalCheckBox.toggle();
                }
            });
            // Each showing gets a new list, which stays empty until repeat is checked.
            args.weekdayToggles = new ArrayList<ColorPickerToggle>(7);
            // Each showing starts unchecked, in one-time mode; the new listener is attached only
            // afterwards, so it does not run for this reset.
            cb.setChecked(false);
            cb.setOnCheckedChangeListener(new RepeatCheckedListener(this));

            args.stepOneView = args.rootView.findViewById(R.id.dialog_remind_step1);
            PaperbackNotificationLauncher.setupDateDialog(
                    args.stepOneView,
                    args.rootView,
                    args.weekdayToggles,
                    args.activity,
                    args.note,
                    args.toggleColor,
                    args.adapter);
        }

        static class RepeatCheckedListener implements CompoundButton.OnCheckedChangeListener {
            final ShowRemindDialogRunnable runnable;

            RepeatCheckedListener(ShowRemindDialogRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RemindDialogArgs args = this.runnable.args;

                View oneTime = args.rootView.findViewById(R.id.one_time_layout);
                View repeat = args.rootView.findViewById(R.id.repeat_layout);

                // getShortWeekdays returns eight entries: index 0 is empty and Sunday through
                // Saturday sit at indexes 1 to 7.
                String[] days = DateFormatSymbols.getInstance(args.activity.getResources().getConfiguration().locale).getShortWeekdays();

                if (isChecked) {
                    ArrayList<PaperbackTextView> labels = new ArrayList<PaperbackTextView>(7);

                    // Labels and toggles use Monday as index 0 through Sunday as index 6, which
                    // differs from the Sunday-first order of days.
                    labels.add(0, (PaperbackTextView) args.rootView.findViewById(R.id.picker_monday_label));
                    labels.add(1, (PaperbackTextView) args.rootView.findViewById(R.id.picker_tuesday_label));
                    labels.add(2, (PaperbackTextView) args.rootView.findViewById(R.id.picker_wednesday_label));
                    labels.add(3, (PaperbackTextView) args.rootView.findViewById(R.id.picker_thursday_label));
                    labels.add(4, (PaperbackTextView) args.rootView.findViewById(R.id.picker_friday_label));
                    labels.add(5, (PaperbackTextView) args.rootView.findViewById(R.id.picker_saturday_label));
                    labels.add(6, (PaperbackTextView) args.rootView.findViewById(R.id.picker_sunday_label));

                    args.weekdayToggles.add(0, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_monday));
                    args.weekdayToggles.add(1, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_tuesday));
                    args.weekdayToggles.add(2, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_wednesday));
                    args.weekdayToggles.add(3, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_thursday));
                    args.weekdayToggles.add(4, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_friday));
                    args.weekdayToggles.add(5, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_saturday));
                    args.weekdayToggles.add(6, (ColorPickerToggle) args.rootView.findViewById(R.id.picker_sunday));

                    for (int i = 0; i < 7; ++i) {
                        labels.get(i).applyTypeface(0, Typeface.BOLD);
                        args.weekdayToggles.get(i).setSwatchColor(args.toggleColor);
                        // Index i reads days[i + 2], so Monday (0) reads days[2]; names longer
                        // than two characters are cut and uppercased, so "Mon" becomes "MO".
                        if (i < 6) {
                            // monday .. saturday
                            labels.get(i).setText((days[i + 2].length() > 2 ? days[i + 2].substring(0, 2) : days[i + 2]).toUpperCase());
                        } else {
                            // sunday
                            labels.get(6).setText((days[1].length() > 2 ? days[1].substring(0, 2) : days[1]).toUpperCase());
                        }
                    }

                    // Checked shows the weekday picker in place of the one-time fields; unchecking
                    // reverses this.
                    repeat.setVisibility(View.VISIBLE);
                    oneTime.setVisibility(View.GONE);
                } else {
                    repeat.setVisibility(View.GONE);
                    oneTime.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
