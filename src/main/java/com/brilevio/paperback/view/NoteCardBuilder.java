/*
 * Builds and rebinds the list card for one note: createNoteCard reuses a recycled view through a
 * view holder, fills in the title, preview text, sticker icon and an optional image preview, then
 * either shows an expansion panel with action buttons for the card at currentPosition or hides it
 * and sets separators and dimming for the rest. The adapter supplies the notes, bitmap cache,
 * image loader and collapse state. The sticker picker and clear-icon clicks write through the
 * content resolver, update the in-memory note, then collapse the card and notify the adapter.
 * IconPickerAdapter feeds the sticker strip in the panel, and the two holder classes keep
 * looked-up child views on each card's tags.
 */
package com.brilevio.paperback.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.ShareHelper;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.listeners.ScrollShadowListener;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.ChecklistItem;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.q.Sticker;
import com.brilevio.paperback.tasks.ImageLoadTask;
import com.brilevio.paperback.tasks.MoveDialogTask;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.ArrayList;

public class NoteCardBuilder {

    /**
     * Binds the card for a list position, reusing convertView when it carries a note_base_frame.
     * The activity must be an ActivityWithActionBar whose current fragment is an
     * ActivityWithActionBar.ActionBarHost whenever this card is the expanded one, since those
     * casts are unguarded.
     */
    public static View createNoteCard(int position, View convertView, ViewGroup parent, final Activity activity, LayoutInflater inflater,
                               int currentPosition, final NotesAdapter adapter) {

        final NoteCardViewHolder viewHolder;
        View view = convertView;

        //If there is no suitable cache - build new instance.
        if (convertView == null || (convertView.findViewById(R.id.note_base_frame) == null)) {
            view = inflater.inflate(R.layout.note_card, parent, false);
            viewHolder = new NoteCardViewHolder();

            //Hold frequently used element for further reference
            viewHolder.titleView = ((PaperbackTextView) view.findViewById(R.id.note_title)).
                    applyTypeface(1, Typeface.NORMAL);
            viewHolder.textView = ((PaperbackTextView) view.findViewById(R.id.note_text)).
                    applyTypeface(1, Typeface.ITALIC);
            viewHolder.iconView = (ResizableImageView) view.findViewById(R.id.note_icon);
            viewHolder.firstPhotoView = (ImageView) view.findViewById(R.id.note_first_photo);
            viewHolder.dimmedFrame = (FrameLayout) view.findViewById(R.id.note_dimmed_frame);
            viewHolder.outerFrame = (LinearLayout) view.findViewById(R.id.note_outer_frame);
            viewHolder.separatorView = view.findViewById(R.id.note_card_separator_0);
            viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
            viewHolder.firstPhotoFrame = (RelativeLayout)view.findViewById(R.id.note_first_photo_frame);
            // Storing the holder on the view lets later binds skip every findViewById.
            view.setTag(viewHolder);
        } else {
            //Cool. We have suitable cache. Retrieve it.
            viewHolder = (NoteCardViewHolder) view.getTag();
        }

        // Maps the list position to an index into the adapter's notes: one slot before the notes
        // is skipped, and with the extra column one more is skipped from position 3 onward. For
        // example position 1 gives index 0 either way, while position 4 gives 3 without the extra
        // column and 2 with it.
        int extraColumnPositionShift = adapter.hasExtraColumn() && position > 2 ? 1 : 0;
        final int noteIndex = position - 1 - extraColumnPositionShift;

        //---------------------------------------THIS BLOCK CONFIGURES NOTE CARD TITLE---------------------------------------------------------
        viewHolder.titleView.setVisibility(View.VISIBLE);
        // A positive reminder value prefixes the clock string and falls back to the no_title text
        // when the note has no name; without a reminder the raw name is used, which may be empty
        // and is handled by the checks below.
        if(adapter.getItem(noteIndex).getReminder() > 0){
            viewHolder.titleView.setText(activity.getString(R.string.img_clock));
            viewHolder.titleView.append(" "+adapter.getItem(noteIndex).nameOrDefault(activity.getString(R.string.no_title)));
        }
        else {
            viewHolder.titleView.setText(adapter.getItem(noteIndex).getName());
        }

        //--------------------------------------END OF THIS MINI-BLOCK------------------------------------------------------------------------
        //-------------------------------------THIS MINI-BLOCK CONFIGURES NOTE CARD TEXT CONTENT-----------------------------------------------
        ArrayList<ChecklistItem> todos = adapter.getItem(noteIndex).getTodos();
        if(adapter.getItem(noteIndex).hasTodos() && todos != null && todos.size() > 0) {
            String res = (todos.get(0).isChecked() ? "✓" : "✒") + " ";
            res += todos.get(0).getText();
            if(todos.size() > 1) {
                res += "\n";
                res += (todos.get(1).isChecked() ? "✓" : "✒") + " ";
                res += todos.get(1).getText();
                if(todos.size() > 2) {
                    res += "\n.";
                }
            }

            viewHolder.textView.setText(res);
            viewHolder.textView.setVisibility(View.VISIBLE);

        } else if ((adapter.getItem(noteIndex).getDescription() == null)
                || adapter.getItem(noteIndex).getDescription().equals("")) {
            viewHolder.textView.setVisibility(View.GONE);

            if (viewHolder.titleView.getText().length() == 0) {
                viewHolder.titleView.setText(activity.getString(R.string.no_title));
            }
        } else {
            // The regex strips only trailing whitespace, so trailing blank lines add no empty
            // space under the preview; leading whitespace is kept.
            viewHolder.textView.setText(adapter.getItem(noteIndex).getDescription().replaceAll("\\s+$", ""));
            viewHolder.textView.setVisibility(View.VISIBLE);
        }
        //--------------------------------------END OF THIS MINI-BLOCK------------------------------------------------------------------------

        //-------------------------------------THIS MINI-BLOCK CONFIGURES NOTE ICON------------------------------------------------------------
        if (adapter.getItem(noteIndex).getIcon() > 0) {
            viewHolder.iconView.setImageResource(Sticker.getDrawableResId(adapter.getItem(noteIndex).getIcon()));
            viewHolder.iconView.setVisibility(View.VISIBLE);

            //If note contains no content - But has icon, then  replace it with something MENINGFUL
            if (viewHolder.titleView.getText().length() == 0) {
                viewHolder.titleView.setText(activity.getString(R.string.no_title));
            }
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }
        //--------------------------------------END OF THIS MINI-BLOCK------------------------------------------------------------------------

        //Hide title-text in case it is still empty
        if (viewHolder.titleView.getText().length() == 0)
            viewHolder.titleView.setVisibility(View.GONE);

        //If note has attachment add to this note extra layer containing its preview.
        Attachment attachment = adapter.getItem(noteIndex).getAttachment(activity);

        // The BELOW rule is set on these params in both branches below and applied after the
        // attachment handling, placing the outer frame under the text when there is no preview and
        // under the photo frame otherwise.
        RelativeLayout.LayoutParams outerFrameParams = (RelativeLayout.LayoutParams)
                viewHolder.outerFrame.getLayoutParams();

        // Reset image to null before a new preview is loaded.
        viewHolder.firstPhotoView.setImageBitmap(null);

        // The preview frame appears when the note has an attachment or an alternative; an
        // alternative takes priority and shows the warning sticker instead of the attachment
        // image.
        if (attachment == null && !adapter.getItem(noteIndex).hasAlternative()) {
            outerFrameParams.addRule(RelativeLayout.BELOW, viewHolder.textView.getId());
            viewHolder.firstPhotoFrame.setVisibility(View.GONE);
        } else {//attachment != null or an alternative preview is shown
            outerFrameParams.addRule(RelativeLayout.BELOW, viewHolder.firstPhotoFrame.getId());
            viewHolder.firstPhotoFrame.setVisibility(View.VISIBLE);
            // The progress bar is made visible before the task starts, and ImageLoadTask receives
            // it in its params.
            viewHolder.progressBar.setVisibility(View.VISIBLE);

            final AsyncTask<ImageLoadTask.ImageLoadParams, Integer, Integer> loadTask;
            final ImageLoadTask.ImageLoadParams loadParams;
            //If there is faulty attachment then replace its preview
            if(adapter.getItem(noteIndex).hasAlternative()) {
                loadParams = new ImageLoadTask.
                        ImageLoadParams(Sticker.getDrawableResId(Sticker.WARNING.getValue()),
                        viewHolder.firstPhotoView, viewHolder.progressBar, activity);
            }
            else {
                loadParams = new ImageLoadTask.
                        ImageLoadParams(attachment, viewHolder.firstPhotoView,
                        100L, adapter.getBitmapCache(),
                        viewHolder.progressBar, activity);
            }
            // After a load the photo width is set to the photo frame's measured height, so a frame
            // measured at 120 pixels tall gives an image 120 pixels wide.
            loadParams.setLoadCallback(new ImageLoadTask.LoadCallback() {
                @Override
                public void onLoaded() {
                    ViewGroup.LayoutParams viewParams = viewHolder.firstPhotoView.getLayoutParams();
                    viewParams.width = viewHolder.firstPhotoFrame.getMeasuredHeight();
                    viewHolder.firstPhotoView.setLayoutParams(viewParams);
                }
            });

            //noinspection unchecked
            loadTask = new ImageLoadTask();
            //noinspection unchecked
            loadTask.execute(loadParams);
        }

        // Applying the params here makes the BELOW rule chosen above take effect.
        viewHolder.outerFrame.setLayoutParams(outerFrameParams);

        //Configure 'note expansion'
        if (position == currentPosition) {//EXPANDING THIS NOTE!!!
            //Inflate expansion view for this note and store it in order to prevent its further inflation.
            final NoteCardExpansionHolder expansionHolder;
            // The expansion view is inflated once per card view and kept in the holder; later
            // binds reuse it and only make it visible again, since the collapsed branch hides it
            // with GONE.
            if (viewHolder.expansionView == null) {
                viewHolder.expansionView = inflater.inflate(R.layout.note_card_expension, viewHolder.outerFrame, false);
                viewHolder.outerFrame.addView(viewHolder.expansionView);

                //Configure links on expension view for further reference
                expansionHolder = new NoteCardExpansionHolder();
                expansionHolder.iconList = (QuickReturnHListView) viewHolder.expansionView.findViewById(R.id.note_icon_list);
                PaperbackButton clockButton = (PaperbackButton) viewHolder.expansionView.findViewById(R.id.clear_reminder_button);
                expansionHolder.deleteButton = (PaperbackButton) viewHolder.expansionView.findViewById(R.id.delete_note_button);
                expansionHolder.shareButton = (PaperbackButton) viewHolder.expansionView.findViewById(R.id.share_note_button);
                expansionHolder.clearIconButton = (PaperbackButton) viewHolder.expansionView.findViewById(R.id.clear_icon_button);
                expansionHolder.clearIconButtonContainer = viewHolder.expansionView.findViewById(R.id.clear_icon_button_container);
                expansionHolder.moveButton = (PaperbackButton) viewHolder.expansionView.findViewById(R.id.note_move_button);

                // The separators are drawn on a software layer.
                LayerCompat.setSoftwareLayer(viewHolder.expansionView.findViewById(R.id.note_card_separator_1));
                LayerCompat.setSoftwareLayer(viewHolder.expansionView.findViewById(R.id.note_card_separator_2));

                // The expansion holder lives on the expansion view's tag, separate from the card's
                // own holder, and is read back in the else branch.
                viewHolder.expansionView.setTag(expansionHolder);
            } else {
                viewHolder.expansionView.setVisibility(View.VISIBLE);
                expansionHolder = (NoteCardExpansionHolder) viewHolder.expansionView.getTag();
            }

            // The expanded card always shows the solid separator, whereas collapsed cards get the
            // dashed one or none.
            viewHolder.separatorView.setVisibility(View.VISIBLE);
            ((ImageView) viewHolder.separatorView).setImageResource(R.drawable.normal_horizontal_separator);

            // The bottom separator is kept for all but the last three positions: with a count of
            // 10, positions 0 to 6 show it and 7 to 9 keep it invisible, which still reserves its
            // space.
            if (position < adapter.getCount() - 3) {
                viewHolder.expansionView.findViewById(R.id.note_card_separator_3).setVisibility(View.VISIBLE);
            } else {
                viewHolder.expansionView.findViewById(R.id.note_card_separator_3).setVisibility(View.INVISIBLE);
            }

            //------------------------------------THIS MINI-BLOCK CONFIGURES ICON LIST FOR ICON PICKER------------------------------------------
            //Prepare items for icon paging and assign it as adapter to iconList in expension view.

                expansionHolder.iconList.setAdapter(new IconPickerAdapter(activity));
                // The picker adapter and every listener below are set again on each bind because
                // the reused expansion view may last have served another note, and each listener
                // captures this bind's noteIndex.
                expansionHolder.iconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picker position p is stored as icon p + 1, because icon 0 is what the
                        // clear button writes and is treated as no sticker. The row update runs
                        // first, then the in-memory note is changed so the card rebuilt after
                        // notifyDataSetChanged shows the new sticker.
                        Uri targetUri = PaperbackContract.NoteContract.NOTES_URI;
                        ContentResolver resolver = activity.getContentResolver();
                        ContentValues cv = new ContentValues();
                        cv.put("icon", position + 1);

                        resolver.update(targetUri, cv, "_id = ?",
                                new String[]{String.valueOf(adapter.getItem(noteIndex).getId())});
                        AnalyticsTracker.trackEvent(activity, "Note Parameters Edit", "Iconized", Sticker.getDisplayName(position + 1), 1L);
                        adapter.getItem(noteIndex).setIcon(position + 1);

                        //Collapse the expanded card
                        adapter.collapseCard();
                        adapter.notifyDataSetChanged();
                    }
                });
            //--------------------------------------END OF THIS MINI-BLOCK------------------------------------------------------------------------

            ActivityWithActionBar activityWithActionBar = (ActivityWithActionBar)activity;
            // Both the coordinator view and parentLayout come from the current fragment, which
            // must implement ActionBarHost; they are handed to the reminder, move and delete
            // handlers.
            final View coordinatorView = ((ActivityWithActionBar.ActionBarHost)activityWithActionBar.getCurrentFragment()).getCoordinatorView();
            final RelativeLayout parentLayout = (RelativeLayout)((ActivityWithActionBar.ActionBarHost)activityWithActionBar.getCurrentFragment()).
                    getCoordinatorView().findViewById(R.id.parentLayout);

            //-----------------------------------THESE TWO LINES CONFIGURE REMINDERS----------------------------------------------------------------
            PaperbackNotificationLauncher.bindReminderButtons(parentLayout, inflater, coordinatorView, viewHolder.expansionView, (ActivityWithActionBar)activity,
                    adapter.getItem(noteIndex), adapter, "FROM_NOTE_CARD");
            //--------------------------------------------------END OF THIS MINI-BLOCK-------------------------------------------------------------

            //-------------------------------THIS  BLOCK CONFIGURES SHARE BUTTON ON EXPANDED NOTE---------------------------------------------------
            expansionHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing is delegated with the adapter and the same FROM_NOTE_CARD source tag
                    // used by the other card actions.
                    ShareHelper.
                            shareNoteWithAdapter(adapter.getItem(noteIndex), activity,
                                    adapter, "FROM_NOTE_CARD"
                            );
                }
            });
            //---------------------------------------------END OF THIS MINI-BLOCK--------------------------------------------------------

            //------------------------------------THIS BLOCK CONFIGURES ICON CLEAR BUTTON--------------------------------------------------
            expansionHolder.clearIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Writes icon 0 to the note's row and mirrors it on the in-memory note, then
                    // collapses and redraws in the same way as the picker click.
                    Uri targetUri = PaperbackContract.NoteContract.NOTES_URI;
                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put("icon", 0);

                    resolver.update(targetUri, cv, "_id = ?",
                            new String[]{String.valueOf(adapter.
                                    getItem(noteIndex).getId())});


                    AnalyticsTracker.trackEvent(activity, "Note Parameters Edit", "Iconized", "NONE", 1L);
                    adapter.getItem(noteIndex).setIcon(0);

                    //Collapse the expanded card
                    adapter.collapseCard();
                    adapter.notifyDataSetChanged();
                }
            });
            //------------------------------------------END OF THIS MINI-BLOCK----------------------------------------------------------

            //----------------------------------------------MOVE THIS NOTE BUTTON--------------------------------------------------------
            expansionHolder.moveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoveDialogTask moveDialogTask = new MoveDialogTask();
                    MoveDialogTask.MoveParams moveParams = new MoveDialogTask.MoveParams(coordinatorView, parentLayout, inflater,
                            adapter.getItem(noteIndex), false, activity, adapter);
                    //noinspection unchecked
                    moveDialogTask.execute(new MoveDialogTask.MoveParams[]{moveParams});
                    AnalyticsTracker.trackEvent(activity, "Buttons", "Move button clicked", "FROM_NOTE_CARD", 1L);
                }
            });
            //-------------------------------------------END OF THIS MINI-BLOCK----------------------------------------------------------

            //-------------------------------------THIS BLOCK CONFIGURES DELETION OF THIS NOTE-----------------------------------------------
            expansionHolder.deleteButton.setOnClickListener(
                    new NoteDeleteClickListener(adapter, coordinatorView, parentLayout, inflater, activity, noteIndex));
            //------------------------------------------END OF THIS MINI-BLOCK--------------------------------------------------------------
            //-------------------------------------------THIS MINI-BLOCK FORMATS EXPANSION VIEW APPEARENCE------------------------------------
            if (adapter.getItem(noteIndex).getIcon() > 0) {
                // The clear button container and scroll shadow are set up only when the note has a
                // sticker; otherwise the container is removed from layout.
                final ScrollShadowListener scrollShadowListener = new ScrollShadowListener(expansionHolder.clearIconButtonContainer);

                // The listener of an earlier bind goes first, so one runs per layout.
                expansionHolder.iconList.getViewTreeObserver().removeOnGlobalLayoutListener(expansionHolder.layoutListener);
                expansionHolder.iconList.getViewTreeObserver().addOnGlobalLayoutListener(expansionHolder.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each layout pass hands the container's current width, known only after
                        // layout, to the scroll shadow listener and remeasures the picker items.
                        scrollShadowListener.setWidth(expansionHolder.clearIconButtonContainer.getWidth());
                        expansionHolder.iconList.measureItems();
                    }
                });

                expansionHolder.clearIconButtonContainer.setVisibility(View.VISIBLE);
                expansionHolder.iconList.setOnScrollListener(scrollShadowListener);
            } else {
                expansionHolder.clearIconButtonContainer.setVisibility(View.GONE);
            }
            //--------------------------------------------END OF THIS MINI-BLOCK-------------------------------------------------------------
        } else {//NOT EXPANDING THIS NOTE. Just View it.

            // Collapsed cards hide any expansion view left from an earlier expanded bind; it stays
            // attached for reuse.
            if (viewHolder.expansionView != null) {
                viewHolder.expansionView.setVisibility(View.GONE);
            }

            //Items among the last three of the list get no visible separator
            if (position < adapter.getCount() - 3 && !(adapter.hasExtraColumn() && position == 1)) {
                // Collapsed separators use the dashed drawable on a software layer; position 1 is
                // also left without one when the adapter has the extra column.
                viewHolder.separatorView.setVisibility(View.VISIBLE);
                ((ImageView) viewHolder.separatorView).setImageResource(R.drawable.dashed_horizontal_separator);
                LayerCompat.setSoftwareLayer(viewHolder.separatorView);
            } else {
                // INVISIBLE rather than GONE keeps the card height the same whether or not the
                // separator shows.
                viewHolder.separatorView.setVisibility(View.INVISIBLE);
            }

            //Make dimmed frame visible or invisible depending on card state
            if(currentPosition != -1) {
                // When currentPosition is not -1 the dim frame is hidden and the image loader is
                // told so; at -1 it is shown. The rate card follows the same rule.
                viewHolder.dimmedFrame.setVisibility(View.INVISIBLE);
                adapter.getImageLoader().onFrameHidden(viewHolder.dimmedFrame);
            }
            else {
                viewHolder.dimmedFrame.setVisibility(View.VISIBLE);
                adapter.getImageLoader().onFrameShown(viewHolder.dimmedFrame);
            }
        }

        return view;
    }


    /**
     * Feeds the sticker picker with a fixed count of 52 items, item p showing sticker id p + 1 to
     * match the value the picker click stores. It holds no item list and relies on its getCount
     * and getView overrides.
     */
    static class IconPickerAdapter extends ArrayAdapter<Integer> {

        LayoutInflater inflater;

        public IconPickerAdapter(Context c) {
            super(c, R.layout.icon_element);
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return 52;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ResizableImageView imageView;
            // Recycled item views carry their image view in the tag, so only new inflations call
            // findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.icon_element, parent, false);

                //Hold frequently used element for further reference
                imageView = (ResizableImageView) view.findViewById(R.id.note_icon_picker);
                view.setTag(imageView);
            } else {
                imageView = (ResizableImageView) view.getTag();
            }
            imageView.setImageResource(Sticker.getDrawableResId(position + 1));

            return view;
        }
    }

    /**
     * Cached child views of one note card, kept on the card's tag; expansionView stays null until
     * the card is first expanded and is then reused.
     */
    static class NoteCardViewHolder {
        PaperbackTextView titleView;
        PaperbackTextView textView;
        ResizableImageView iconView;
        ImageView firstPhotoView;
        FrameLayout dimmedFrame;
        LinearLayout outerFrame;
        View separatorView;
        View expansionView;
        ProgressBar progressBar;
        RelativeLayout firstPhotoFrame;
    }

    /**
     * Cached controls of the expansion panel, kept on the expansion view's tag. layoutListener
     * holds the global layout listener last registered on iconList so that the next bind can
     * remove it.
     */
    static class NoteCardExpansionHolder {
        QuickReturnHListView iconList; PaperbackButton deleteButton; PaperbackButton shareButton;
        PaperbackButton clearIconButton;
        PaperbackButton moveButton;
        View clearIconButtonContainer;
        ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    }

}
