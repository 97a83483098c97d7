package com.brilevio.paperback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilevio.paperback.anim.OverlayBarsListener;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.TodoReorder;
import com.brilevio.paperback.common.VisibilityRunnable;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.model.ChecklistItem;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.q.Sticker;
import com.brilevio.paperback.view.NoteCardBuilder;
import com.brilevio.paperback.view.PagerContainer;
import com.brilevio.paperback.view.PaperbackButton;
import com.brilevio.paperback.view.PaperbackEditText;
import com.brilevio.paperback.view.PaperbackTextView;
import com.brilevio.paperback.view.PaperbackTodoEditText;
import com.brilevio.paperback.view.ResizableImageView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Subnotes adapter
 */
public class NoteCardAdapter
        extends NotesAdapter {
    /**
     * Assigned in initialize after the note is loaded. It is both the Context for resources and
     * the source of the current fragment.
     */
    private         ActivityWithActionBar   hostActivity;
    private         LayoutInflater          hostInflater;
    private         NoteData                note;
    /**
     * Row id used by loadNote and loadNotes. It must be set before either runs, which initialize
     * guarantees.
     */
    private         int                     noteId;
    /**
     * Reassigned from the card's PagerContainer on every bind, so it is null until the first bind
     * of position 0.
     */
    private         ViewPager               viewPager;
    private         NoteFocusHandler        focusHandler;
    /**
     * Last selected photo page, written by the page-change listener or by setPageIndex.
     */
    private         int                     pageIndex = 0;
    /**
     * The one view used for position 0, whatever convertView the list offers, so the card's
     * editors and watchers survive rebinds.
     */
    private         View                    cardView = null;



    /**
     * A parentId of 0 makes initialize create a top-level note when noteId is not positive.
     */
    public NoteCardAdapter(
            final ActivityWithActionBar activity,
            final int                   folderId,
            final int                   noteId) {
        super(activity, folderId, true);
        initialize(activity, folderId, noteId, 0);
    }



    /**
     * A positive parentId makes initialize create the new note as a child of that parent when
     * noteId is not positive.
     */
    public NoteCardAdapter(
            final ActivityWithActionBar activity,
            final int                   folderId,
            final int                   noteId,
            final int                   parentId) {
        super(activity, folderId, true);
        initialize(activity, folderId, noteId, parentId);
    }



    /**
     * Fills the note card from note and returns it. Called only for position 0, with cardView as
     * convertView, so it is null on the first bind.
     */
    private View bindNoteCard(View convertView, ViewGroup parent) {
        NoteViewHolder holder;

        // A view lacking note_text cannot hold this card's holder, so it is replaced by a fresh
        // inflation just like a null one.
        if (convertView == null || convertView.findViewById(R.id.note_text) == null) {
            convertView = hostInflater.inflate(R.layout.note_content_card, parent, false);
            holder = new NoteViewHolder();
            holder.title = ((PaperbackEditText) convertView.findViewById(R.id.create_note_title))
                    .applyTypeface(1, Typeface.NORMAL).setNoFullscreen();

            holder.icon = (ResizableImageView) convertView.findViewById(R.id.note_icon);
            holder.text = ((PaperbackEditText) convertView.findViewById(R.id.note_text)).applyTypeface(1, Typeface.NORMAL);

            holder.todoContainer = (LinearLayout) convertView.findViewById(R.id.todo_list);
            holder.dimmedFrame = (FrameLayout) convertView.findViewById(R.id.note_dimmed_frame);
            holder.separator = convertView.findViewById(R.id.note_card_separator_0);
            holder.editDate = ((PaperbackTextView) convertView.findViewById(R.id.edit_date)).applyTypeface(1, Typeface.ITALIC);
            holder.editRemindButton = (PaperbackButton) convertView.findViewById(R.id.in_note_edit_remind_button);
            holder.clearRemindButton = (PaperbackButton) convertView.findViewById(R.id.in_note_clear_reminder_button);
            holder.remindLayout = (FrameLayout) convertView.findViewById(R.id.in_note_remind_layout);
            holder.reminderSeparator = (ImageView) convertView.findViewById(R.id.note_card_separator_reminder);
            holder.remindLayoutMain = (LinearLayout) convertView.findViewById(R.id.in_note_remind_layout_main);
            holder.remindLayoutDelete = (LinearLayout) convertView.findViewById(R.id.in_note_remind_layout_delete);
            holder.cancelButton = (PaperbackButton) convertView.findViewById(R.id.in_note_clear_reminder_cancel);
            holder.confirmButton = (PaperbackButton) convertView.findViewById(R.id.in_note_clear_reminder_confirm);
            holder.pagerContainer = (PagerContainer) convertView.findViewById(R.id.pager_container);
            holder.conflictFrame = (FrameLayout) convertView.findViewById(R.id.conflict_frame);

            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
            // The watchers of the last bind go first, so the texts set below write nothing.
            holder.title.removeTextChangedListener(holder.titleWatcher);
            holder.text.removeTextChangedListener(holder.textWatcher);
        }

        // Shows the separator only when the adapter has four or more positions: a count of 3 gives
        // 0 and keeps it invisible, a count of 4 shows it. INVISIBLE keeps the space reserved.
        if (getCount() - 3 > 0) {
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.INVISIBLE);
        }

        // Rebinds viewPager to this card's container and registers a one-shot layout listener that
        // installs the photos adapter.
        setupPager(holder.pagerContainer);
        focusHandler = new NoteFocusHandler();

        // With a sticker, the icon is drawn over the start of the title. IndentSpan shifts only
        // the first line right by the drawable width plus sticker_padding, e.g. 48 + 8 = 56 px.
        // The hint gets the same span so the empty title lines up too.
        if (note.getIcon() > 0) {
            Drawable drawable = ResourceCompat.getDrawable(hostActivity, Sticker.getDrawableResId(note.getIcon()));
            int width = drawable.getIntrinsicWidth();
            int stickerPadding = hostActivity.getResources().getDimensionPixelSize(R.dimen.sticker_padding);
            width += stickerPadding;
            holder.icon.setImageDrawable(drawable);
            SpannableString text = new SpannableString(note.getName());
            SpannableString hint = new SpannableString(hostActivity.getString(R.string.create_note_hint));
            text.setSpan(new IndentSpan(width), 0, text.length(), 0);
            hint.setSpan(new IndentSpan(width), 0, hint.length(), 0);
            holder.title.setText(text);
            holder.title.setHint(hint);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.title.setText(note.getName());
            holder.title.setHint(hostActivity.getString(R.string.create_note_hint));
        }

        if (note.getReminder() > 0) {
            holder.editRemindButton.setText(
                    PaperbackNotificationLauncher.buildReminderLabel(note.getReminder(), note.getRepeat()));
            // The current fragment must implement ActionBarHost or this cast throws. The
            // coordinator view is captured once per bind for the listeners below.
            final View coordinatorView =
                    ((ActivityWithActionBar.ActionBarHost) hostActivity.getCurrentFragment()).getCoordinatorView();
            holder.editRemindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PaperbackNotificationLauncher.runReminderTask(
                            (RelativeLayout) coordinatorView.findViewById(R.id.parentLayout),
                            hostInflater, coordinatorView, hostActivity, note, NoteCardAdapter.this);
                    AnalyticsTracker.trackEvent(hostActivity, "Buttons", "Edit reminder clicked", "FROM_NOTE_INSIDE", 1L);
                }
            });

            // The clear button swaps the main reminder bar for a confirm/cancel bar. The cancel
            // and confirm listeners are installed on every clear tap, replacing earlier ones.
            holder.clearRemindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayBarsListener.show(holder.remindLayoutDelete, 3, 350);
                    OverlayBarsListener.hide(holder.remindLayoutMain, 2, 350);
                    holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OverlayBarsListener.show(holder.remindLayoutMain, 2, 350);
                            OverlayBarsListener.hide(holder.remindLayoutDelete, 3, 350);
                        }
                    });
                    holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancels the note's alarms and clears its reminder, then swaps the
                            // coordinator's set/unset layouts. notifyDataSetChanged rebinds the
                            // card from the changed note.
                            PaperbackNotificationLauncher.cancelAlarms(note.getId());
                            note.clearReminder();
                            AnalyticsTracker.trackEvent(hostActivity, "Buttons", "Delete reminder clicked", "FROM_NOTE_INSIDE", 1L);
                            View setLayout = coordinatorView.findViewById(R.id.note_remind_layout_set);
                            View unsetLayout = coordinatorView.findViewById(R.id.note_remind_layout_unset);
                            setLayout.setVisibility(View.GONE);
                            unsetLayout.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            holder.remindLayout.setVisibility(View.VISIBLE);
            // viewPager has no adapter until the container's first layout, so the first bind
            // always takes the else branch. With photos, the separator is hidden and the pager's
            // margins are zeroed.
            if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0) {
                holder.reminderSeparator.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.pagerContainer.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.pagerContainer.setLayoutParams(params);
            } else {
                // Without photos, the reminder separator shows and is given a software layer
                // through LayerCompat.
                holder.reminderSeparator.setVisibility(View.VISIBLE);
                LayerCompat.setSoftwareLayer(holder.reminderSeparator);
            }
        } else {
            holder.remindLayout.setVisibility(View.GONE);
            holder.reminderSeparator.setVisibility(View.GONE);

            // Without a reminder, the pager gets a top margin of opened_note_text_margin in place
            // of the reminder bar.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.pagerContainer.getLayoutParams();
            params.setMargins(0,
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.opened_note_text_margin),
                    0, 0);
            holder.pagerContainer.setLayoutParams(params);
        }

        // Setting the text above happens before this line, so it does not trigger the new watcher.
        holder.title.addTextChangedListener(holder.titleWatcher = new NoteFieldWatcher("name", holder.title));
        holder.title.setOnFocusChangeListener(focusHandler);
        // The last_edited string is a format pattern taking the note's formatted modification time
        // as its one argument.
        holder.editDate.setText(
                String.format(hostActivity.getResources().getString(R.string.last_edited),
                        note.formatModified(hostActivity)));

        // A note with an alternative version shows the conflict card; otherwise the frame is
        // hidden so a rebind after resolving removes it.
        if (note.hasAlternative()) {
            bindConflictCard(holder);
        } else {
            holder.conflictFrame.setVisibility(View.GONE);
        }

        if (!note.hasTodos()) {
            holder.todoContainer.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(note.getDescription());
            holder.text.addTextChangedListener(holder.textWatcher = new NoteFieldWatcher("description", holder.text));
            holder.text.setOnFocusChangeListener(focusHandler);
        } else {
            holder.todoContainer.removeAllViews();
            holder.todoContainer.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.GONE);

            ArrayList<ChecklistItem> todoItems = note.getTodos();
            holder.todoTexts = new ArrayList<PaperbackTodoEditText>();
            holder.todoChecks = new ArrayList<CheckBox>();

            for (ChecklistItem todoItem : todoItems) {
                addTodo(todoItem, holder);
            }
        }

        // While a subnote card is expanded, the dimmed frame is hidden and the note's editors stop
        // taking focus. Any tap on them collapses the expanded card and rebinds.
        if (expandedPosition != AdapterView.INVALID_POSITION) {
            holder.dimmedFrame.setVisibility(View.INVISIBLE);
            getImageLoader().onFrameHidden(holder.dimmedFrame);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseCard();
                    notifyDataSetChanged();
                }
            };

            holder.title.setFocusable(false);
            holder.title.setOnClickListener(listener);

            if (!note.hasTodos()) {
                holder.text.setFocusable(false);
                holder.text.setOnClickListener(listener);
            } else {
                for (int i = 0; i < holder.todoTexts.size(); i++) {
                    holder.todoTexts.get(i).setFocusable(false);
                    holder.todoTexts.get(i).setOnClickListener(listener);
                    // Checkboxes are disabled rather than made unfocusable, so they cannot toggle
                    // while a subnote is expanded.
                    holder.todoChecks.get(i).setEnabled(false);
                    holder.todoChecks.get(i).setOnClickListener(listener);
                }
            }
        } else {
            // With nothing expanded, the frame is shown and the click-to-collapse listeners are
            // removed so taps reach the editors again.
            holder.dimmedFrame.setVisibility(View.VISIBLE);
            getImageLoader().onFrameShown(holder.dimmedFrame);

            // setFocusable(false) above also cleared focusable in touch mode, so both come back.
            holder.title.setFocusableInTouchMode(true);
            holder.title.setOnClickListener(null);

            if (!note.hasTodos()) {
                holder.text.setFocusableInTouchMode(true);
                holder.text.setOnClickListener(null);
            } else {
                for (int i = 0; i < holder.todoTexts.size(); i++) {
                    holder.todoTexts.get(i).setFocusableInTouchMode(true);
                    holder.todoTexts.get(i).setOnClickListener(null);
                    holder.todoChecks.get(i).setEnabled(true);
                    holder.todoChecks.get(i).setOnClickListener(null);
                }
            }
        }
        convertView.setClickable(false);

        return convertView;
    }



    /**
     * Adds a row for an item already in note.getTodos(), at that item's current index.
     */
    private EditText addTodo(ChecklistItem item, NoteViewHolder holder) {
        return addTodo(item, holder, -1);
    }



    private EditText addTodo(final ChecklistItem item, NoteViewHolder holder, int idx) {
        ArrayList<ChecklistItem> todoItems = note.getTodos();
        if (idx < 0) {
            idx = todoItems.indexOf(item);
        } else {
            todoItems.add(idx, item);
        }

        View element = hostInflater.inflate(R.layout.todo_element, holder.todoContainer, false);
        PaperbackTodoEditText todoText =
                ((PaperbackTodoEditText) element.findViewById(R.id.todo_text)).applyTypeface(1, Typeface.NORMAL);
        todoText.setText(item.getText());
        todoText.setTag(item);
        todoText.addTextChangedListener(new TodoTextWatcher(todoText, holder));
        todoText.setOnFocusChangeListener(new TodoFocusListener(item, holder));
        holder.todoTexts.add(idx, todoText);
        CheckBox checkBox = (CheckBox) element.findViewById(R.id.todo_checkbox);
        checkBox.setChecked(item.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                item.setChecked(checked);
            }
        });
        holder.todoChecks.add(idx, checkBox);

        holder.todoContainer.addView(element, idx);

        return todoText;
    }



    /**
     * Resolves noteId: a positive id opens that note. Otherwise a new note is inserted into the
     * folder, or under parentId when positive. The NEW_NOTES_ORDER setting (default true) is
     * passed to insert as its append flag. Subnotes and the note load only after noteId is set,
     * since both queries use it.
     */
    private void initialize(
            final ActivityWithActionBar activity, final int folderId, final int noteId, final int parentId) {
        if (noteId > 0) {
            this.noteId = noteId;
        } else {
            SharedPreferences prefs = Paperback.getInstance().getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            boolean append = prefs.getBoolean("NEW_NOTES_ORDER", true);
            if (parentId > 0) {
                this.noteId = new NoteData(folderId, parentId).insert(append);
            } else {
                this.noteId = new NoteData(folderId).insert(append);
            }
        }

        loadNotes(activity);
        note = loadNote(activity);
        hostActivity = activity;
        hostInflater = LayoutInflater.from(activity);
    }



    /**
     * Shows the version-conflict card, reusing the rate_card layout. It is inflated into
     * conflictFrame once and restyled: orange background, warning sticker, the later button and
     * its separator hidden, padding removed. Later binds reuse that child and only replace the two
     * button listeners.
     */
    private void bindConflictCard(NoteViewHolder holder) {
        View conflictCard;
        Button leftButton;
        final Button rightButton;
        holder.conflictFrame.setVisibility(View.VISIBLE);
        if (holder.conflictFrame.getChildCount() > 0) {
            conflictCard = holder.conflictFrame.getChildAt(0);
            leftButton = conflictCard.findViewById(R.id.rate_yes_button);
            rightButton = conflictCard.findViewById(R.id.rate_no_button);
        } else {
            conflictCard = hostInflater.inflate(R.layout.rate_card, holder.conflictFrame, true);
            View background = conflictCard.findViewById(R.id.rate_card_colored_frame);
            int backgroundColor = NotebookColor.getColorResId(NotebookColor.ORANGE.getValue());
            background.setBackgroundResource(backgroundColor);
            ResizableImageView icon = (ResizableImageView) conflictCard.findViewById(R.id.card_icon);
            icon.setImageResource(Sticker.getDrawableResId(Sticker.WARNING.getValue()));

            PaperbackTextView title = (PaperbackTextView) conflictCard.findViewById(R.id.card_title);
            title.applyTypeface(1, Typeface.NORMAL).setText(R.string.versions_conflict);
            PaperbackTextView text = (PaperbackTextView) conflictCard.findViewById(R.id.card_text);
            text.applyTypeface(1, Typeface.ITALIC).setText(R.string.which_keep);
            View rateLaterButton = conflictCard.findViewById(R.id.rate_later_button);
            rateLaterButton.setVisibility(View.GONE);
            View rateSeparator = conflictCard.findViewById(R.id.rate_vertical_separator_0);
            rateSeparator.setVisibility(View.GONE);
            View container = conflictCard.findViewById(R.id.rate_card_base_frame);
            container.setPadding(0, 0, 0, 0);
            leftButton = conflictCard.findViewById(R.id.rate_yes_button);
            rightButton = conflictCard.findViewById(R.id.rate_no_button);
            leftButton.setText(R.string.keep_this);
            rightButton.setText(R.string.keep_both);
        }

        // "Keep both": the fetched copy and this note each get their alternative link cleared and
        // are saved, so neither is removed.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                NoteData backupNote = (NoteData) note.fetch(hostActivity);
                backupNote.setAlternative(null, false);
                backupNote.save(hostActivity, false);

                note.setAlternative(null, false);
                note.save(hostActivity, false);

                notifyDataSetChanged();
            }
        });

        // "Keep this". For a remote note, this note's JSON is copied into the fetched copy, which
        // keeps its own global id. This note's subnotes are destroyed, and the adapter switches to
        // the copy's id, reloading the note and subnotes. For a local note, this note's link is
        // cleared and the fetched copy's subnotes are destroyed.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                NoteData backupNote = (NoteData) note.fetch(hostActivity);
                if (note.isRemote()) {
                    String globalId = backupNote.getGlobalId();
                    if (backupNote.readJson(note.toJson())) {
                        backupNote.setGlobalId(globalId);
                        backupNote.setAlternative(null, false);
                        note.destroySubnotes(false);
                        backupNote.save(hostActivity, false);
                        noteId = backupNote.getId();
                        note = loadNote(hostActivity);
                        // clear() empties the list first because loadNotes only appends, so
                        // without it every subnote would appear twice.
                        clear();
                        loadNotes(hostActivity);
                    } else {
                        // readJson reporting failure leaves nothing resolved, so the click fails
                        // with the note's JSON in the message.
                        throw new IllegalStateException("There was a problem resolving conflict by keeping " +
                                "remote note with data: " + note.toJson());
                    }
                } else {
                    note.setAlternative(null, false);
                    note.save(hostActivity, false);
                    backupNote.destroySubnotes(false);
                }
                notifyDataSetChanged();
            }
        });
    }



    /**
     * Attaches the card's photo pager. It runs on every bind of position 0, so it must reset
     * anything it registers on the same ViewPager.
     */
    private void setupPager(final PagerContainer container) {
        viewPager = container.getViewPager();
        final NoteCardAdapter adapter = this;

        // The photos adapter is created only on the container's first layout, and the listener
        // then removes itself.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean firstLayout = true;

            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    firstLayout = false;
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The photos adapter is built from the current note. The container is only
                    // ever made visible here, and only when there is at least one photo.
                    NotePhotosAdapter pagerAdapter = new NotePhotosAdapter(hostActivity, getNote(), container, adapter);
                    viewPager.setAdapter(pagerAdapter);
                    if (pagerAdapter.getCount() > 0) {
                        container.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Keeps two pages on each side alive. With child clipping off, neighbouring photos can
        // draw beside the current one across the page margin.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(hostActivity.getResources()
                .getDimensionPixelSize(R.dimen.small_actionbar_title_bottom_margin));
        viewPager.setClipChildren(false);

        // The same ViewPager is set up on each bind, so old listeners are dropped first; otherwise
        // every bind would add another.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
            }
        });
    }



    /**
     * Reads the single row for noteId from NOTES_URI. Returns null when no row exists, and throws
     * when the provider returns no cursor at all.
     */
    private NoteData loadNote(Activity activity) {
        ContentResolver cr = activity.getContentResolver();
        Uri uri = PaperbackContract.NoteContract.NOTES_URI;

        Cursor cursor = cr.query(ContentUris.withAppendedId(uri, noteId), null, null, null, null);
        if (cursor == null) {
            throw new NullPointerException("Null cursor received on note request in SubNotesArrayAdapter.");
        }
        cursor.moveToFirst();
        NoteData note = null;
        if (!cursor.isAfterLast()) {
            note = new NoteData(cursor);
        }
        cursor.close();
        return note;
    }



    /**
     * Appends one NoteData per row of the subnote preview query for noteId. It never clears the
     * list, so a reload must call clear() first.
     */
    @Override
    public void loadNotes(Activity activity) {
        ContentResolver cr = activity.getContentResolver();
        Uri uri = PaperbackContract.NoteContract.PREVIEW_SUBNOTES_URI;

        Cursor cursor = cr.query(ContentUris.withAppendedId(uri, noteId), null, null, null, null);
        if (cursor == null) {
            throw new NullPointerException("Subnotes Adapter request for subnotes returned null.");
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            add(new NoteData(cursor));
            // move(1) advances one row; the loop ends once the cursor passes the last row, and an
            // empty result adds nothing.
            cursor.move(1);
        }
        cursor.close();
    }



    public void setPageIndex(int position) {
        pageIndex = position;
    }



    @Override
    public boolean isExpanded() {
        // True while a subnote card is expanded, the same test bindNoteCard uses to lock the
        // note's editors.
        return expandedPosition != AdapterView.INVALID_POSITION;
    }



    @Override
    public boolean hasExtraColumn() {
        return false;
    }



    @Override
    public int getCount() {
        return super.getBaseCount();
    }



    /**
     * Position 0 always returns the single cached note card. The second-to-last position gets a
     * freshly inflated placeholder on every call, and the rest go to NoteCardBuilder. With a count
     * of 5: 0 is the card, 3 the placeholder, and 1, 2 and 4 are subnote cards.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            cardView = bindNoteCard(cardView, parent);
            return cardView;
        }

        if (position == getCount() - 2) {
            return hostInflater.inflate(R.layout.bottom_controls_placeholder, parent, false);
        }

        return NoteCardBuilder.createNoteCard(position, convertView, parent, hostActivity, hostInflater,
                expandedPosition, this);
    }



    public void clearTodoChecks() {
        ArrayList<ChecklistItem> todoItems = note.getTodos();
        for (ChecklistItem todoItem : todoItems) {
            todoItem.setChecked(false);
        }
        notifyDataSetChanged();
    }



    /**
     * Returns true after destroying an empty note's subnotes, so the caller knows the note was
     * discarded; a non-empty note is left alone.
     */
    public boolean discardIfEmpty() {
        if (note.isEmpty()) {
            note.destroySubnotes(true);
            return true;
        }
        return false;
    }



    public NoteData getNote() {
        return note;
    }



    public PagerAdapter getPagerAdapter() {
        // Null before the first bind of position 0. Until the card's first layout, it is whatever
        // adapter the ViewPager already holds.
        return viewPager != null ? viewPager.getAdapter() : null;
    }



    public int getPageIndex() {
        return pageIndex;
    }

    class TodoFocusListener implements View.OnFocusChangeListener {
        private final ArrayList<ChecklistItem>  todoItems = note.getTodos();
        private final ChecklistItem             todoItem;
        private final LinearLayout              todoContainer;
        private final NoteViewHolder            holder;
        private final View.OnClickListener      deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When one item or fewer remains, a blank item is inserted before the delete so
                // the checklist keeps at least one row. The note is then reloaded so the rebind
                // shows the provider's list.
                if (note.getTodos().size() <= 1) {
                    ChecklistItem newTodo = new ChecklistItem("", note.getId());
                    newTodo.insert();
                }
                todoItem.delete(false);
                note = loadNote(hostActivity);
                notifyDataSetChanged();
                AnalyticsTracker.trackEvent(hostActivity, "Buttons", "Todo control clicked", "DELETE", 1L);
            }
        };
        private final View.OnClickListener   moveUpListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the item with the one above it in all three orders. For index 2, items 1
                // and 2 trade places: the higher index is removed first so the lower index is
                // still valid. At index 0, or when the item is not found, nothing moves, but the
                // click is still tracked.
                int index = todoItems.indexOf(todoItem);
                if (index > 0) {
                    ChecklistItem temp = todoItems.get(index - 1);
                    todoItems.remove(index);
                    todoItems.remove(index - 1);
                    todoItems.add(index - 1, todoItem);
                    todoItems.add(index, temp);
                    // The row lists follow, so a split of this item later inserts below it.
                    Collections.swap(holder.todoTexts, index, index - 1);
                    Collections.swap(holder.todoChecks, index, index - 1);

                    TodoReorder.reorder(index, index - 1, hostActivity, note.getId());

                    // The caret is read before the views are detached and restored after
                    // reinsertion, with focus re-requested, so typing continues in the moved row.
                    View firstChild = todoContainer.getChildAt(index - 1);
                    View secondChild = todoContainer.getChildAt(index);
                    EditText textField = (EditText) secondChild.findViewById(R.id.todo_text);
                    int cursorPos = textField.getSelectionEnd();
                    todoContainer.removeView(secondChild);
                    todoContainer.removeView(firstChild);
                    todoContainer.addView(secondChild, index - 1);
                    todoContainer.addView(firstChild, index);
                    textField.requestFocus();
                    textField.setSelection(cursorPos);
                }
                AnalyticsTracker.trackEvent(hostActivity, "Buttons", "Todo control clicked", "UP", 1L);
            }
        };
        private final View.OnClickListener   moveDownListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = todoItems.indexOf(todoItem);
                if (index < todoItems.size() - 1) {
                    ChecklistItem temp = todoItems.get(index + 1);
                    todoItems.remove(index + 1);
                    todoItems.remove(index);
                    todoItems.add(index, temp);
                    todoItems.add(index + 1, todoItem);
                    Collections.swap(holder.todoTexts, index, index + 1);
                    Collections.swap(holder.todoChecks, index, index + 1);

                    TodoReorder.reorder(index, index + 1, hostActivity, note.getId());

                    View firstChild = todoContainer.getChildAt(index + 1);
                    View secondChild = todoContainer.getChildAt(index);
                    EditText textField = (EditText) secondChild.findViewById(R.id.todo_text);
                    int cursorPos = textField.getSelectionEnd();
                    todoContainer.removeView(firstChild);
                    todoContainer.removeView(secondChild);
                    todoContainer.addView(firstChild, index);
                    todoContainer.addView(secondChild, index + 1);
                    textField.requestFocus();
                    textField.setSelection(cursorPos);
                }
                AnalyticsTracker.trackEvent(hostActivity, "Buttons", "Todo control clicked", "DOWN", 1L);
            }
        };


        public TodoFocusListener(ChecklistItem todoItem, NoteViewHolder holder) {
            this.todoItem = todoItem;
            todoContainer = holder.todoContainer;
            this.holder = holder;
        }



        @Override
        public void onFocusChange(View view, boolean focused) {
            // Every row focus change also feeds the shared focus handler, which drives the footer
            // visibility.
            if (focusHandler != null) {
                focusHandler.onFocusChange(view, focused);
            }
            if (focused) {
                ((NoteFragment) hostActivity.getCurrentFragment())
                        .setTodoButtons(moveUpListener, moveDownListener, deleteListener);
            }
        }
    }

    /**
     * Debounces focus changes on the card's editors: each change cancels the pending
     * VisibilityRunnable and posts a new one 200 ms later. Only the last change in a burst takes
     * effect. isShowing reports whether any editor has gained focus since the last refresh().
     */
    class NoteFocusHandler
            implements View.OnFocusChangeListener, VisibilityRunnable.Host {
        private boolean             focused;
        private VisibilityRunnable  pendingTask;
        /**
         * Created while binding views, so its delayed tasks run on the thread that binds the list.
         */
        private final Handler       handler = new Handler();



        @Override
        public View getTargetView() {
            // The view whose visibility VisibilityRunnable manages is the footer supplied by the
            // inherited cardListener.
            return cardListener.getFooterView();
        }



        @Override
        public void refresh() {
            focused = false;
        }



        @Override
        public ActivityWithActionBar getActionBar() {
            return hostActivity;
        }



        @Override
        public boolean isShowing() {
            return focused;
        }



        @Override
        public void onFocusChange(View view, boolean focused) {
            // Once true, this stays true through later focus losses until refresh() resets it.
            this.focused = this.focused || focused;
            if (pendingTask != null) {
                pendingTask.cancel();
            }
            pendingTask = new VisibilityRunnable(this);
            handler.postDelayed(pendingTask, 200);
        }
    }

    /**
     * Saves a checklist row on every edit and turns line breaks into new rows below it.
     */
    class TodoTextWatcher implements TextWatcher {

        private PaperbackTodoEditText todoText;
        private int cursorPos;
        private NoteViewHolder holder;

        TodoTextWatcher (PaperbackTodoEditText todoText, NoteViewHolder holder) {
            this.todoText = todoText;
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }



        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Records where the caret lands after the edit; typing one character at offset 5 gives
            // 6.
            cursorPos = start + count;
        }



        /**
         * For "buy\nmilk\neggs", this row keeps "buy", "milk" becomes a new row just below it, and
         * "eggs" goes below that. Focus then moves to "eggs". Pressing Enter at the end of "abc"
         * yields ["abc", ""], so a blank row is added below and focused. After splitting, the
         * note's modified time is written to the provider and the row's text is saved.
         */
        @Override
        public void afterTextChanged(Editable s) {
            final String [] parts;
            String mainText = s.toString();
            int mainItemPos;
            EditText focusView = todoText;

            // Split pasted or typed line breaks into separate todo items
            if (mainText.contains("\n")) {
                ArrayList<String> textList = new ArrayList<String>();
                do {
                    // Each pass cuts off the text before the first line break and keeps the rest,
                    // so consecutive breaks give empty parts.
                    textList.add(mainText.substring(0, mainText.indexOf("\n")));
                    mainText = mainText.substring(mainText.indexOf("\n") + 1);
                } while (mainText.contains("\n"));

                textList.add(mainText);
                parts = textList.toArray(new String[]{});
                mainText = parts[0];
                mainItemPos = holder.todoTexts.indexOf(todoText);

                for (int i = 1; i < parts.length; i++) {
                    ChecklistItem newItem = new ChecklistItem(parts[i], note.getId());
                    newItem.insert();
                    TodoReorder.reorder(holder.todoTexts.size(), mainItemPos + i, hostActivity, note.getId());
                    focusView = addTodo(newItem, holder, mainItemPos + i);
                }
            }

            ((ChecklistItem) todoText.getTag()).setText(mainText);
            note.setModified(new org.joda.time.DateTime().getMillis());
            ContentResolver cr = hostActivity.getContentResolver();
            ContentValues values = new ContentValues();
            long now = new org.joda.time.DateTime().getMillis();
            values.put("modified", now);
            // Only a stale note gets a new last-edit time and an incremented modification count
            // written with this update.
            if (note.isStale()) {
                note.setLastEdit(now);
                note.incrementModifications();
                values.put("modifications", note.getModifications());
            }
            cr.update(ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_URI, note.getId()), values, null, null);
            ((ChecklistItem) todoText.getTag()).saveText(mainText);
            if (focusView.equals(todoText)){
                focusView.setSelection(cursorPos);
            } else {
                // Rewriting this row drops the line breaks. It fires this watcher again, and with
                // no break left that pass only saves the first part. Focus then moves to the last
                // new row, with the caret at its start.
                todoText.setText(mainText);
                todoText.clearFocus();
                focusView.requestFocus();
                focusView.setSelection(0);
            }
        }
    }



    /**
     * Saves the note's title or description on every edit. A fieldName of "name" sets the name;
     * any other value sets the description. fieldName is also used as the column written to the
     * provider, together with "modified".
     */
    class NoteFieldWatcher implements TextWatcher {
        private int         cursorPos;
        private String      fieldName;
        private EditText    field;



        NoteFieldWatcher(String fieldName, EditText field) {
            this.fieldName = fieldName;
            this.field = field;
        }



        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }



        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            cursorPos = start + count;
        }



        @Override
        public void afterTextChanged(Editable s) {
            if (fieldName.equals("name")) {
                note.setName(s.toString());
            } else {
                note.setDescription(s.toString());
            }
            note.setModified(new org.joda.time.DateTime().getMillis());
            ContentResolver cr = hostActivity.getContentResolver();
            ContentValues values = new ContentValues();
            long now = new org.joda.time.DateTime().getMillis();
            values.put(fieldName, s.toString());
            values.put("modified", now);
            if (note.isStale()) {
                note.setLastEdit(now);
                note.incrementModifications();
                values.put("modifications", note.getModifications());
            }
            cr.update(ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_URI, note.getId()), values, null, null);
            // Restores the caret recorded in onTextChanged after the edit is saved.
            field.setSelection(cursorPos);
        }
    }

    /**
     * Leading-margin span that indents only the first line of a paragraph, leaving room for the
     * sticker drawn over the title. It draws nothing itself.
     */
    class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
        private int indent;


        IndentSpan(int indent) {
            this.indent = indent;
        }


        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                int top, int baseline, int bottom,
                CharSequence text, int start, int end,
                boolean first, Layout layout) { }


        @Override
        public int getLeadingMargin(boolean first) {
            return first? indent: 0;
        }


        @Override
        public int getLeadingMarginLineCount() {
            // One line, so getLeadingMargin receives first = true only for that line; later lines
            // start at margin 0.
            return 1;
        }
    }
    /*
    * ViewHolder pattern for efficiency in ListView
    * */
    static class NoteViewHolder {
        PaperbackEditText        title;
        PaperbackEditText        text;
        /**
         * Kept so the next bind can remove this bind's watchers before setting new text.
         */
        TextWatcher              titleWatcher, textWatcher;
        ResizableImageView       icon;
        LinearLayout        todoContainer;
        ArrayList<PaperbackTodoEditText> todoTexts;
        ArrayList<CheckBox> todoChecks;
        FrameLayout         dimmedFrame;
        View                separator;
        PaperbackTextView        editDate;
        PaperbackButton               editRemindButton;
        PaperbackButton               clearRemindButton;
        PaperbackButton               cancelButton;
        PaperbackButton               confirmButton;
        FrameLayout         remindLayout;
        LinearLayout        remindLayoutMain;
        LinearLayout        remindLayoutDelete;
        ImageView           reminderSeparator;
        PagerContainer      pagerContainer;
        FrameLayout         conflictFrame;
    }
}
