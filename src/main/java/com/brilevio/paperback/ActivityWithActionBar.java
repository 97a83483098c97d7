/*
 * An Android screen that pages through notebooks, the notes of one notebook, the subnotes of one
 * note, or shows a single search or settings page, chosen by an integer fragment type read from
 * the launch intent or from saved state. On creation it queries the content provider for the row
 * ids to page over, and the inner adapter creates one fragment per id, recording each by position.
 * On each page change it re-reads the selected id, recolors and retitles the action bar, and
 * rebinds the overflow menu and dialog views of the new page. Navigation starts further instances
 * of this same activity. A notebook with a PIN makes those children start for a result as
 * "secured" screens, and a static unlocked-notebook id is shared by every instance and cleared
 * when the app is left. The activity also brokers Google sign-in, runtime permission results, and
 * activity results for a static listener.
 */
package com.brilevio.paperback;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilevio.paperback.anim.OverlayBarsListener;
import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.common.AttachController;
import com.brilevio.paperback.common.ShareHelper;
import com.brilevio.paperback.common.SnackbarHelper;
import com.brilevio.paperback.common.VisibilityRunnable;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.tasks.SearchDialogTask;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.view.PaperbackTextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.snackbar.Snackbar;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Activity hosting the notebook, note, subnote, search and settings pagers.
 * Fragment types: 1 notebooks, 2 notes, 3 subnotes, 4 search, 5 settings.
 */
public class ActivityWithActionBar extends FragmentActivity implements ContentHost,
    ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Consumes every touch by returning true, so a view carrying it never passes touches on to the
     * views beneath; bindOverflowTouch puts it on the overflow menu so taps inside the menu do not
     * fall through.
     */
    public static final View.OnTouchListener touchBlocker = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            return true;
        }
    };
    // The unlocked notebook id, reset when the activity is left.
    private static int unlockedNotebookId;
    /**
     * Selects the pager kind (1 notebooks, 2 notes, 3 subnotes, 4 search, 5 settings); it is -1
     * when neither the intent nor the saved state supplies it, and the adapter, action bar and key
     * handling all branch on it.
     */
    protected int fragmentType;
    /**
     * For type 2 the id of the selected note, updated on every page change; for type 3 the parent
     * note whose subnotes are paged; 0 asks the adapter for an extra page for a new note.
     */
    protected int noteId;
    /**
     * The selected subnote for type 3, updated on page change; 0 asks for a new-subnote page.
     */
    protected int subnoteId;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * True while the home button shows the back image and listener; showBackButton and
     * showOkButton only swap when this differs, so repeated calls do not restart the animation.
     */
    private boolean backButtonActive = true;
    /**
     * Set just before this screen is left on purpose (finish, back, launching another screen);
     * onStop reads it to tell an in-app move from leaving the app, then clears it.
     */
    private boolean leaving = false;
    /**
     * True when a locked notebook launched this screen; a secured note or subnote screen finishes
     * itself with result 2002 when the app is left or when it navigates on.
     */
    private boolean secured = false;
    /**
     * coordinatorView is the activity root used for snackbars; overflowLayout belongs to the
     * current page and is reassigned by setupActionBar, so it stays null until that has run.
     */
    private View coordinatorView, overflowLayout;
    /**
     * Receives focus when editing is confirmed, so focus moves off any text field on the page.
     */
    private View actionBarView;
    /**
     * The current notebook: an empty Folder when no notebook id was given; its PIN decides whether
     * launches are locked, its color picks theme and indicator color, and in the notebook pager it
     * is replaced on every page change.
     */
    private Folder settings;
    private ImageButton homeButton;
    /**
     * True from onStart, or from an arriving activity result, until onStop; isActive reports it.
     */
    private boolean resumed;
    private SignInCallback signInCallback;
    /**
     * The search text for type 4; it is shown in the title, handed to the search fragment, and
     * kept across recreation.
     */
    private String query;
    /**
     * Hides the keyboard while the clicked view still has a window token, then finishes; setting
     * leaving first keeps onStop from treating the finish as leaving the app and clearing the
     * unlock.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),
                0);
            leaving = true;
            ActivityWithActionBar.this.finish();
        }
    };
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Confirms editing. It hides the keyboard, closes the open dialogs of the selected page, moves
     * focus to the action bar, and 200 ms later runs a VisibilityRunnable whose host returns this
     * activity, reports not showing and has no target view. The page-change listener and the
     * overflow click also call it.
     */
    private final View.OnClickListener okClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),
                0);
            // closeDialogs works on the page at selectedPosition; when called from onPageSelected
            // this is still the page being left.
            closeDialogs();
            actionBarView.requestFocus();

            // Runs 200 ms later on this handler's thread, after this click handler has returned.
            handler.postDelayed(new VisibilityRunnable(new VisibilityRunnable.Host()
            {
                @Override
                public void refresh()
                {
                }

                @Override
                public ActivityWithActionBar getActionBar()
                {
                    return ActivityWithActionBar.this;
                }

                @Override
                public boolean isShowing()
                {
                    return false;
                }

                @Override
                public View getTargetView()
                {
                    return null;
                }
            }), 200);
        }
    };
    /**
     * Static, so one listener is shared by all instances and outlives the screen that set it;
     * whichever screen set it last receives forwarded activity results and the gallery pick.
     */
    private static AttachController resultListener;
    /**
     * Callbacks waiting for the result of permission request 101; every result for that request
     * pops all of them, newest first, leaving the stack empty.
     */
    private final Stack<PermissionCallback> permissionCallbacks = new Stack<>();
    /**
     * A single listener reconfigured with the current page's dialogs on each bindOverflowTouch
     * call.
     */
    private final OverflowTouchListener overflowTouchListener = new OverflowTouchListener();
    /**
     * Built at the end of onCreate; startSignIn and signOut check it for null.
     */
    private GoogleSignInClient signInClient;

    /**
     * Updates the action bar title and the page indicator color.
     *
     * @param indicator The page indicator.
     */
    private void updateActionBar(UnderlinePageIndicator indicator)
    {
        // Set custom font.
        TextView title = ((PaperbackTextView) findViewById(R.id.actionbar_center_title)).applyTypeface(0, Typeface.BOLD);

        // Type 4 formats the results_for string with the query, type 5 uses the settings string,
        // and the other types use the notebook name or no_title, upper-cased; types 4 and 5 are
        // upper-cased below instead.
        String text = fragmentType == 4 ? String.format(getString(R.string.results_for), query) :
            fragmentType == 5 ? getString(R.string.settings) :
                settings.nameOrDefault(getString(R.string.no_title)).toUpperCase();

        // Search and settings only show their title.
        if (fragmentType == 4 || fragmentType == 5)
        {
            title.setText(text.toUpperCase());
            return;
        }

        // Update page indicator color.
        indicator.setSelectedColor(ResourceCompat.getColor(this, NotebookColor.getColorResId(settings.getColor())));

        // Notes and notebooks show the notebook name alone; subnotes put the parent note's name in
        // the main title and the notebook name in the top line.
        if (fragmentType == 2 || fragmentType == 1)
        {
            title.setText(text);
        }
        else if (fragmentType == 3)
        {
            // Subnotes show the parent note's title with the notebook title above it.
            title.setText(new NoteData(this, noteId, false).nameOrDefault(getString(R.string.no_title)).toUpperCase());
            // Only the subnote case makes the top line visible; the other types leave it as the
            // layout defines it.
            TextView top = ((PaperbackTextView) findViewById(R.id.actionbar_top_title)).applyTypeface(0, Typeface.BOLD);

            top.setText(text);
            top.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the subnote pager for parentId with subnoteId selected, passing the current notebook
     * id as "edit"; the new screen loads that notebook and marks it unlocked, and launchIntent
     * decides whether it starts locked.
     */
    public void openSubnote(final int subnoteId, final int parentId)
    {
        final Intent intent = new Intent(this, ActivityWithActionBar.class);
        intent.putExtra("fragment", 3);
        intent.putExtra("subnote", subnoteId);
        intent.putExtra("note", parentId);
        intent.putExtra("edit", settings.getRowId());

        launchIntent(intent);
    }

    /**
     * Starts a new activity with the given intent.
     *
     * @param intent The intent to start.
     */
    public void launchIntent(Intent intent)
    {
        // Delegates with skipLock false, so a notebook PIN applies.
        launchIntent(intent, false);
    }

    /**
     * Starts a new activity with the given intent.
     *
     * @param intent The intent to start.
     * @param skipLock skip require unlock flag.
     */
    public void launchIntent(Intent intent, boolean skipLock)
    {
        // Set before starting, so the onStop this screen gets when covered by the new one keeps
        // the unlock.
        leaving = true;

        // An unlocked start happens when the notebook has no PIN (null or empty) or the caller
        // skips the lock. If this screen was itself secured, it then finishes with 2002, so its
        // parent sees 2003/2002 and may finish in turn.
        if (settings.getPin() == null || settings.getPin().isEmpty() || skipLock)
        {
            startActivity(intent);

            if (secured)
            {
                setResult(2002);
                finish();
            }
        }
        else
        {
            // A locked start: the child is marked secured and launched for result 2003; a 2002
            // answer makes this screen clear the unlock and, for note types, finish as well.
            intent.putExtra("secured", true);
            startActivityForResult(intent, 2003);
        }
    }

    /**
     * Sets up listener for the overflow layout - prevents touches from reaching other components.
     *
     * @param overflowLayoutOutside The area outside the overflow.
     * @param imageDialog The image dialog.
     * @param deleteDialog The delete notebook/note dialog.
     * @param searchDialog The search dialog.
     * @param remindDialog The first notebook/note reminder dialog.
     * @param remindStepTwoDialog The second reminder dialog.
     * @param moveDialog Tha move dialog.
     */
    public void bindOverflowTouch(View overflowLayoutOutside, View imageDialog, View deleteDialog,
        View searchDialog, View remindDialog, View remindStepTwoDialog, View moveDialog)
    {
        // Intercept the touches.
        overflowLayout.setOnTouchListener(ActivityWithActionBar.touchBlocker);
        // The area outside the menu gets the shared listener, bound to this page's dialogs, so
        // touches there are swallowed while the menu or one of those dialogs is visible. The
        // method reads the overflowLayout field, so setupActionBar must already have assigned it.
        overflowLayoutOutside.setOnTouchListener(
            overflowTouchListener.setDialogViews(imageDialog, deleteDialog, searchDialog, remindDialog,
                remindStepTwoDialog, moveDialog));
    }

    /**
     * Reports the current state to the new callback at once: an existing account gives
     * onSignInResult(true); otherwise onSignInResult(false) passes false without a snackbar.
     */
    public void setSignInCallback(SignInCallback callback)
    {
        signInCallback = callback;

        if (getSignedInAccount() != null)
        {
            notifySignInSuccess();
        }
        else
        {
            onSignInResult(false);
        }
    }

    /**
     * Writes the static field, replacing the listener for every instance.
     */
    public void setResultListener(AttachController listener)
    {
        resultListener = listener;
    }

    /**
     * Passes no "edit" extra, so the search screen gets an empty Folder; skipping the lock means
     * no PIN prompt even from a locked notebook.
     */
    @Override
    public void openSearch(String query)
    {
        Intent intent = new Intent(this, ActivityWithActionBar.class);
        intent.putExtra("fragment", 4);
        intent.putExtra("query", query);

        // Prevent locking.
        launchIntent(intent, true);
    }

    /**
     * The callback receives a three-way Boolean: false when not signed in and nothing failed; null
     * after a failed sign-in attempt, which also shows a snackbar; true comes only from
     * notifySignInSuccess.
     */
    public void onSignInResult(boolean resolvable)
    {
        if (resolvable)
        {
            SnackbarHelper.show(this,
                SnackbarHelper.make(coordinatorView, R.string.play_not_available, Snackbar.LENGTH_LONG));
        }

        if (signInCallback != null)
        {
            signInCallback.onSignInResult(resolvable ? null : false);
        }
    }

    /**
     * Hides a visible view and reports whether it did; callers use it to dismiss dialogs.
     */
    @Override
    public boolean hideView(View v, int animation)
    {
        // Acts only on a non-null, visible view and starts a 350 ms hide; the return value lets
        // callers combine hides to learn whether anything was open.
        if (v != null && v.getVisibility() == View.VISIBLE)
        {
            OverlayBarsListener.hide(v, animation, 350);
            return true;
        }

        return false;
    }

    /**
     * hideView stands first in the condition so every pair is hidden; with anyVisible first,
     * short-circuiting would skip the remaining hides after the first success. An empty list
     * returns false.
     */
    public boolean dismissViews(ArrayList<Pair<View, Integer>> views)
    {
        boolean anyVisible = false;

        for (Pair<View, Integer> pair : views)
        {
            if (hideView(pair.first, pair.second) || anyVisible)
            {
                anyVisible = true;
            }
        }

        return anyVisible;
    }

    /**
     * Lets other code mark the next stop as an in-app move, so onStop keeps the unlock and any
     * secured screen open.
     */
    public void setLeaving(boolean leaving)
    {
        this.leaving = leaving;
    }

    /**
     * Shows a hidden view and reports whether it did.
     */
    @Override
    public boolean showView(View v, int animation)
    {
        // Starts a 350 ms show only for a non-null view that is not yet visible, and returns
        // whether it did.
        if (v != null && v.getVisibility() != View.VISIBLE)
        {
            OverlayBarsListener.show(v, animation, 350);
            return true;
        }

        return false;
    }

    /**
     * Opens the note with the given id.
     *
     * @param id The note's id.
     */
    public void openNote(final int id)
    {
        // Opens the note pager of the current notebook with this note selected; an id of 0 makes
        // that pager add a new-note page.
        Intent intent = new Intent(this, ActivityWithActionBar.class);
        intent.putExtra("fragment", 2);
        intent.putExtra("note", id);
        intent.putExtra("edit", settings.getRowId());

        launchIntent(intent);
    }

    /**
     * Loads the note to choose the pager: a parent id above 0 opens the parent's subnote pager
     * with this note selected. The notebook id comes from the note itself rather than from
     * settings, which on the search screen is an empty Folder.
     */
    public void openNoteOrSubnote(final int noteId)
    {
        NoteData note = new NoteData(this, noteId, false);
        Intent intent = new Intent(this, ActivityWithActionBar.class);

        // Open as subnote when the note has a parent.
        if (note.getParentId() > 0)
        {
            intent.putExtra("fragment", 3);
            intent.putExtra("subnote", noteId);
            intent.putExtra("note", note.getParentId());
        }
        else
        {
            // Open note normally.
            intent.putExtra("fragment", 2);
            intent.putExtra("note", noteId);
        }

        intent.putExtra("edit", note.getFolderId());
        launchIntent(intent);
    }

    @Override
    public boolean isActive()
    {
        return resumed;
    }

    /**
     * Returns whether it started hiding the menu, so back and the menu key can use it as a toggle;
     * overflowLayout is null until setupActionBar has run.
     */
    @Override
    public boolean hideOverflowMenu()
    {
        if (overflowLayout != null && overflowLayout.getVisibility() == View.VISIBLE)
        {
            OverlayBarsListener.hide(overflowLayout, 0, 350);

            return true;
        }

        return false;
    }

    @Override
    public View getCoordinatorView()
    {
        return coordinatorView;
    }

    /**
     * The static value shared by all instances: the notebook opened or unlocked in this session,
     * or 0 once the app was left or a secured child reported 2002.
     */
    public int getUnlockedNotebookId()
    {
        return unlockedNotebookId;
    }

    /**
     * Reads the fragment recorded for the selected position, either by getItem or by the restore
     * step in loadNoteIds; null when nothing is recorded there.
     */
    public Fragment getCurrentFragment()
    {
        return pagerAdapter.getFragmentAt(pagerAdapter.selectedPosition);
    }

    /**
     * Handles import, sign in, attachment and lock results.
     *
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param resultIntent The result's associated data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Results are delivered before the activity resumes; setting this here makes isActive
        // report true while the result is handled.
        resumed = true;

        // Handle import result.
        if (requestCode == 80)
        {
            // Import outcomes: RESULT_OK, RESULT_CANCELED, 81 for not supported and 82 for failed;
            // any other code shows nothing.
            switch(resultCode)
            {
                case RESULT_OK:
                    SnackbarHelper.show(this,
                        SnackbarHelper.make(coordinatorView, R.string.import_finished, Snackbar.LENGTH_LONG));
                break;
                case RESULT_CANCELED:
                    SnackbarHelper.show(this,
                        SnackbarHelper.make(coordinatorView, R.string.import_canceled, Snackbar.LENGTH_LONG));
                break;
                case 81:
                    SnackbarHelper.show(this,
                        SnackbarHelper.make(coordinatorView, R.string.import_not_supported, Snackbar.LENGTH_LONG));
                break;
                case 82:
                    SnackbarHelper.show(this,
                        SnackbarHelper.make(coordinatorView, R.string.import_failed, Snackbar.LENGTH_LONG));
                break;
            }

            // Import results stop here and reach neither the attached listener nor the superclass.
            return;
        }
        else if (requestCode == 2001)
        {
            // Request 2001 is the sign in; locked launches come back under 2003.
            if (GoogleSignIn.getSignedInAccountFromIntent(resultIntent).isSuccessful())
            {
                // Signed in successfully, show authenticated UI.
                notifySignInSuccess();
            }
            else
            {
                // Failure passes resolvable true, so a snackbar is shown and the callback receives
                // null; the sign-in result then continues to the listener below.
                onSignInResult(true);
            }
        }

        // Keep the notebook id returned by the attachment request unlocked.
        if (requestCode == 1004 || requestCode == 1005)
        {
            if (resultCode == RESULT_OK)
            {
                // The notebook id comes from the "edit" extra, or -1 when it is absent; request
                // 1005 also shares that notebook.
                unlockedNotebookId = resultIntent.getIntExtra("edit", -1);

                if (requestCode == 1005)
                {
                    ShareHelper.shareNotebook(resultIntent.getIntExtra("edit", -1), this);
                }
            }
        }
        else if (requestCode == 2003 && resultCode == 2002)
        {
            // A secured child finished with 2002. The unlock is cleared, and note or subnote
            // screens also finish with 2002, so a chain of secured screens closes until it reaches
            // one that is neither.
            unlockedNotebookId = 0;

            if (fragmentType == 2 || fragmentType == 3)
            {
                setResult(2002);
                finish();
            }

            return;
        }

        // Alert attached listener.
        if (resultListener != null)
        {
            // Every result not returned above is forwarded, including sign-in and attachment
            // results, before the superclass sees it.
            resultListener.onActivityResult(requestCode, resultCode, resultIntent);
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed()
    {
        // One back press closes open dialogs or, if none were open, the overflow menu; only when
        // neither was open does the screen leave, marked as an intended move.
        if (!closeDialogs() && !hideOverflowMenu())
        {
            leaving = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        int settingsId;

        Paperback.applyLanguage(this);

        // Load state from the intent or the saved state.
        if (savedState == null)
        {
            // A fresh launch reads the extras (ids default to -1) and treats the notebook it opens
            // as unlocked, overwriting the static value for every instance; a recreated screen
            // instead restores the saved unlock, defaulting to 0.
            fragmentType = intent.getIntExtra("fragment", -1);
            settingsId = intent.getIntExtra("edit", -1);
            noteId = intent.getIntExtra("note", -1);
            subnoteId = intent.getIntExtra("subnote", -1);
            query = intent.getStringExtra("query");
            secured = intent.getBooleanExtra("secured", false);
            unlockedNotebookId = settingsId;
        }
        else
        {
            fragmentType = savedState.getInt("fragment", -1);
            settingsId = savedState.getInt("edit", -1);
            noteId = savedState.getInt("note", -1);
            subnoteId = savedState.getInt("subnote", -1);
            query = savedState.getString("query");
            secured = savedState.getBoolean("secured", false);
            unlockedNotebookId = savedState.getInt("unlocked", 0);
        }

        // Launches from a notification cancel it by the subnote id when one was given, otherwise
        // by the note id.
        if ("notification".equals(action))
        {
            PaperbackNotificationLauncher.cancelNotification(subnoteId > -1 ? subnoteId : noteId);
        }

        // Create settings instance.
        if (settingsId > 0)
        {
            settings = new Folder(this, settingsId);
        }
        else
        {
            settings = new Folder();
        }

        // Adjust toolbar and action bar for the current theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Apply the notebook's theme.
            if (settings.getRowId() > 0)
            {
                setTheme(NotebookColor.getThemeResId(settings.getColor()));
            }
        }
        else
        {
            // Use the theme with the action mode fix.
            setTheme(R.style.PaperbackTheme_NoActionBar_WithActionModeFix);
        }

        setContentView(R.layout.actionbar_fragment);

        // Initiate the pager.
        UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);

        viewPager = (ViewPager) findViewById(R.id.container);
        coordinatorView = findViewById(R.id.coordinatorLayout);

        // The pager keeps one page on each side of the visible one alive.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setOffscreenPageLimit(1);

        // Must run before setAdapter: getItem throws while selectedPosition is still -1, and this
        // call sets it (0 for search and settings).
        int initialPosition = pagerAdapter.loadNoteIds();

        // Set adapter and update the page indicator.
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager, initialPosition);
        // Registered on the indicator, which forwards the pager's page changes to it once
        // setViewPager has run.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int index)
            {
                // The id at the new position is read before any state changes.
                final int pagerId = pagerAdapter.getNoteIdAt(index);

                // Closes the dialogs and keyboard of the page just left, while it is still the
                // selected one.
                okClickListener.onClick(viewPager);
                // Updated only after okClickListener has closed the dialogs and keyboard of the
                // old page.
                pagerAdapter.selectedPosition = index;

                Fragment fragment = pagerAdapter.getFragmentAt(index);

                if (fragment instanceof NoteFragment)
                {
                    hideView(((NoteFragment)fragment).getTodoView(), 0);
                }

                switch (fragmentType)
                {
                    // In the notebook pager the selected page's notebook becomes settings, and the
                    // theme, title and indicator color follow it.
                    case 1:
                        settings = ((NotebookFragment)fragment).getSettings();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            setTheme(NotebookColor.getThemeResId(settings.getColor()));
                        }

                        // Update action bar.
                        updateActionBar(indicator);
                        setupActionBar();
                    break;
                    case 2:
                        // Keeps noteId or subnoteId on the visible page, so the saved state and
                        // later launches use it.
                        noteId = pagerId;
                        ((NoteFragment)fragment).notifyPagerChanged();
                    break;
                    case 3:
                        subnoteId = pagerId;
                        ((NoteFragment)fragment).notifyPagerChanged();
                    break;
                }

                // Rebinds the overflow menu, dialogs and buttons to the views of the newly
                // selected page.
                setupActionBar();

                // A page removal is deferred until the next page change; removePendingPage drops
                // its id and fragment entry and notifies the pager.
                if (pagerAdapter.getPendingRemovalIndex() >= 0)
                {
                    pagerAdapter.removePendingPage();
                }
            }
        });

        // Set current item, do not animate auto-transition.
        viewPager.setCurrentItem(initialPosition, false);

        // Update the action bar title.
        updateActionBar(indicator);

        // Requests the email scope; the client is kept for startSignIn and signOut.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();

        signInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * The menu key closes any dialogs, then hides the overflow menu if it was open or shows it if
     * not, and consumes the key; search and settings leave it to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Toggle the overflow menu on the menu key, except in settings and search.
        if (keyCode == KeyEvent.KEYCODE_MENU && fragmentType != 5 &&
            fragmentType != 4)
        {
            closeDialogs();

            if (!hideOverflowMenu())
            {
                showOverflowMenu();
            }

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
        final int[] grantResults)
    {
        // True only for exactly one result that is granted; an empty array or a multi-permission
        // request counts as denied.
        final boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch(requestCode)
        {
            // Request 101: a denial shows a snackbar whose Settings action opens this app's system
            // details page; granted or not, every queued callback is then told the outcome.
            case 101:
            {
                if (!granted)
                {
                    Snackbar snackbar =
                        SnackbarHelper.make(coordinatorView, R.string.account_required, Snackbar.LENGTH_LONG);

                    snackbar.setAction(R.string.settings, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package-scheme Uri names this app, so the details page opened is
                            // this app's own.
                            intent.setData(Uri.fromParts("package", Paperback.getInstance().getPackageName(), null));

                            startActivity(intent);
                        }
                    });

                    SnackbarHelper.show(this, snackbar);
                }

                while (!permissionCallbacks.empty())
                {
                    permissionCallbacks.pop().onPermissionResult(granted);
                }
            }
            break;

            // Request 102: a denial shows the gallery-permission snackbar; a grant starts the
            // gallery pick through the attached listener.
            case 102:
            {
                if (!granted)
                {
                    Snackbar snackbar = SnackbarHelper.make(coordinatorView, R.string.permission_gallery,
                        Snackbar.LENGTH_LONG);

                    snackbar.setAction(R.string.settings, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", Paperback.getInstance().getPackageName(), null));

                            startActivity(intent);
                        }
                    });

                    SnackbarHelper.show(this, snackbar);
                }
                else if (resultListener != null)
                {
                    // The resume that follows this result lets the note close on its next pause,
                    // so the note is kept open and the picker started after that resume.
                    coordinatorView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((NoteFragment)getCurrentFragment()).keepOpenOnStop();
                            // The attached listener starts the pick with this activity, so the
                            // result arrives in onActivityResult and is forwarded back to it.
                            resultListener.pickFromGallery(ActivityWithActionBar.this);
                        }
                    });
                }
            }
            break;

            default:
            {
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The notebook row id is saved as "edit" under the same keys the intent uses, so the
        // savedState branch of onCreate rebuilds the same screen; "unlocked" carries the static
        // id.
        outState.putInt("edit", settings.getRowId());
        outState.putInt("note", noteId);
        outState.putInt("subnote", subnoteId);
        outState.putInt("fragment", fragmentType);
        outState.putString("query", query);
        outState.putBoolean("secured", secured);
        outState.putInt("unlocked", unlockedNotebookId);
    }

    @Override
    public boolean onSearchRequested()
    {
        // Types 1–3 open the inline search dialog inside the current page's coordinator view.
        // Returning false in every case tells the framework no system search was started.
        if (fragmentType != 5 &&
            fragmentType != 4)
        {
            final View coordinatorView =
                ((ActionBarHost)getCurrentFragment()).getCoordinatorView();
            final ViewGroup parent =
                (ViewGroup)coordinatorView.findViewById(R.id.parentLayout);

            // Set up the inline search dialog.
            SearchDialogTask searchTask = new SearchDialogTask();
            searchTask.execute(new SearchDialogTask.SearchDialogArgs(coordinatorView, parent, getLayoutInflater(), this));
        }

        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Marks the screen active and reports the start to Google Analytics.
        resumed = true;

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        // A sync is started on every stop.
        PaperbackSyncService.startSync(this);

        // A stop that was not an intended move means the app was left: the unlock is cleared, and
        // a secured note or subnote screen finishes with 2002, which its parent receives under
        // 2003.
        if (!leaving)
        {
            unlockedNotebookId = 0;

            if (secured && (fragmentType == 2 ||
                fragmentType == 3))
            {
                setResult(2002);
                finish();
            }
        }

        // Cleared so the next stop is judged afresh.
        leaving = false;

        super.onStop();
        resumed = false;

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public GoogleSignInAccount getSignedInAccount()
    {
        // Returns the last account signed in on this device, or null when there is none.
        return GoogleSignIn.getLastSignedInAccount(this);
    }

    /**
     * Each hide is a separate statement, so all seven dialogs of the selected page are tried. The
     * image dialog uses animation 1 and the others 0. The result is true if any was hidden or the
     * page itself reports an open dialog.
     */
    public boolean closeDialogs()
    {
        final ActionBarHost host = (ActionBarHost)pagerAdapter.getFragmentAt(pagerAdapter.selectedPosition);
        final View coordinatorView = host.getCoordinatorView();

        // Hide all possible active dialogs.
        boolean anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_image), 1);

        anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_remind_step1), 0) ?
            true : anyVisible;
        anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_move), 0) ? true :
            anyVisible;
        anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_remind_step2), 0) ?
            true : anyVisible;
        anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_delete), 0) ? true :
            anyVisible;
        anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_search), 0) ? true :
            anyVisible;
        anyVisible = hideView(coordinatorView.findViewById(R.id.dialog_todo), 0) ? true :
            anyVisible;

        // Also report dialogs open inside the fragment.
        anyVisible = host.hasOpenDialog() || anyVisible;

        return anyVisible;
    }

    /**
     * Sets up the action bar / dialogs for the current view.
     */
    public void setupActionBar()
    {
        // All dialog views are looked up inside the selected page's coordinator view, so they must
        // be re-fetched after every page change.
        final ActionBarHost host = (ActionBarHost)pagerAdapter.getFragmentAt(pagerAdapter.selectedPosition);
        final View coordinatorView = host.getCoordinatorView();

        overflowLayout = coordinatorView.findViewById(R.id.note_overflow_layout);

        final View imageDialog = coordinatorView.findViewById(R.id.dialog_image);
        final View deleteDialog = coordinatorView.findViewById(R.id.dialog_delete);
        final View searchDialog = coordinatorView.findViewById(R.id.dialog_search);
        final View remindDialog = coordinatorView.findViewById(R.id.dialog_remind_step1);
        final View remindStepTwoDialog = coordinatorView.findViewById(R.id.dialog_remind_step2);
        final View moveDialog = coordinatorView.findViewById(R.id.dialog_move);
        final View todoDialog = coordinatorView.findViewById(R.id.dialog_todo);
        final View overflowLayoutOutside = coordinatorView.findViewById(R.id.overflow_outside);

        // The action bar belongs to the activity layout, not to the page.
        actionBarView = findViewById(R.id.actionbar);

        // Set up overflow touch.
        if (overflowLayout != null)
        {
            bindOverflowTouch(overflowLayoutOutside, imageDialog, deleteDialog, searchDialog, remindDialog,
                remindStepTwoDialog, moveDialog);
        }

        // Set click listener for home button.
        homeButton = (ImageButton)findViewById(R.id.home);
        ImageButton overflow = (ImageButton)findViewById(R.id.overflow);

        // Each setup puts the back listener on the home button.
        homeButton.setOnClickListener(backClickListener);

        // Overflow click listener: hides dialogs.
        final View.OnClickListener overflowClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                okClickListener.onClick(v);

                // Hide open dialogs, then toggle the overflow menu.
                ArrayList<Pair<View, Integer>> views = new ArrayList<>();
                views.add(new Pair<>(imageDialog, 1));
                views.add(new Pair<>(deleteDialog, 0));
                views.add(new Pair<>(searchDialog, 0));
                views.add(new Pair<>(remindDialog, 0));
                views.add(new Pair<>(remindStepTwoDialog, 0));
                views.add(new Pair<>(moveDialog, 0));
                views.add(new Pair<>(todoDialog, 0));

                dismissViews(views);

                if (!showOverflowMenu())
                {
                    hideOverflowMenu();
                }
            }
        };

        // Hide overflow button for settings and search fragments.
        if (fragmentType == 5 || fragmentType == 4)
        {
            overflow.setVisibility(View.INVISIBLE);
        }
        else
        {
            overflow.setOnClickListener(overflowClick);
        }
    }

    public void notifySignInSuccess()
    {
        if (signInCallback != null)
        {
            signInCallback.onSignInResult(true);
        }
    }

    /**
     * Opens the settings screen without a notebook id and without a PIN prompt, after closing the
     * menu.
     */
    public void openSettings()
    {
        hideOverflowMenu();

        Intent intent = new Intent(this, ActivityWithActionBar.class);
        intent.putExtra("fragment", 5);

        // Unlock settings instantly.
        launchIntent(intent, true);
    }

    /**
     * Shows the overflow menu if it is hidden.
     *
     * @return whether the overflow menu was shown.
     */
    public boolean showOverflowMenu()
    {
        // Starts a 350 ms show only when the menu exists and is hidden; the return value lets
        // callers fall back to hiding it, which makes a toggle.
        if (overflowLayout != null && overflowLayout.getVisibility() != View.VISIBLE)
        {
            OverlayBarsListener.show(overflowLayout, 0, 350);
            return true;
        }

        return false;
    }

    /**
     * Starts only when the client exists and nobody is signed in; the callback hears of the start
     * before the sign-in screen opens, and the result comes back under request 2001.
     */
    public void startSignIn()
    {
        if (signInClient != null && getSignedInAccount() == null)
        {
            // start the asynchronous sign in flow.
            if (signInCallback != null)
            {
                signInCallback.onSignInStarted();
            }

            startActivityForResult(signInClient.getSignInIntent(), 2001);
        }
    }

    /**
     * Does nothing when no client exists or nobody is signed in.
     */
    public void signOut()
    {
        if (signInClient != null && getSignedInAccount() != null)
        {
            signInClient.signOut();
        }
    }

    /**
     * Restores the back listener and plays the back animation; the drawable is cast to
     * AnimationDrawable, so the resource must be an animation list.
     */
    public void showBackButton()
    {
        if (!backButtonActive)
        {
            backButtonActive = true;

            // Set listener.
            homeButton.setOnClickListener(backClickListener);

            homeButton.setImageResource(R.drawable.back_btn_anim);
            ((AnimationDrawable)homeButton.getDrawable()).start();
        }
    }

    /**
     * Swaps the home button to the confirm listener, so tapping it finishes editing instead of
     * leaving, and plays the ok animation.
     */
    public void showOkButton()
    {
        if (backButtonActive)
        {
            backButtonActive = false;

            // Set listener.
            homeButton.setOnClickListener(okClickListener);

            // Begin ok button animation.
            homeButton.setImageResource(R.drawable.ok_btn_anim);
            ((AnimationDrawable) homeButton.getDrawable()).start();
        }
    }

    /**
     * The page at the selected position is cast to this by closeDialogs, setupActionBar and
     * onSearchRequested; its coordinator view is where those methods look up the dialogs.
     */
    public interface ActionBarHost
    {
        View getCoordinatorView();

        View getFooterView();

        boolean hasOpenDialog();
    }

    /**
     * onSignInResult receives true on success, false when no account exists, and null after a
     * failed sign-in attempt.
     */
    public interface SignInCallback
    {
        void onSignInStarted();
        void onSignInResult(Boolean success);
    }

    public interface Refreshable
    {
        void onRefresh();
    }

    /**
     * The ViewPager adapter.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Filled by getItem and, after recreation, by loadNoteIds from the fragment manager;
         * getCurrentFragment, closeDialogs and setupActionBar read the entry for the selected
         * position.
         */
        private final HashMap<Integer, Fragment> fragmentsByPosition = new HashMap<>();
        /**
         * -1 until loadNoteIds runs, which getItem rejects; afterwards the page-change listener
         * keeps it on the visible page.
         */
        private int selectedPosition = -1;
        private Fragment currentFragment;
        /**
         * Row ids by page for types 1–3, possibly ending in a 0 placeholder for a new note until
         * getItem replaces it; null for search and settings.
         */
        private ArrayList<Integer> noteIds;
        /**
         * Position of a page to drop at the next page change, or -1.
         */
        private int pendingRemovalIndex = -1;

        public PagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        /**
         * Removes the id and the fragment entry at the pending index; the pager is notified even
         * when nothing was pending.
         */
        private void removePendingPage()
        {
            if (pendingRemovalIndex >= 0)
            {
                noteIds.remove(pendingRemovalIndex);
                fragmentsByPosition.remove(pendingRemovalIndex);
                pendingRemovalIndex = -1;
            }

            notifyDataSetChanged();
        }

        /**
         * Search and settings always have one page; the other types have one page per id.
         */
        @Override
        public int getCount()
        {
            // Return single item for settings and search pagers.
            return fragmentType == 5 ||
                fragmentType == 4 ? 1 : noteIds.size();
        }

        /**
         * Called by the pager for positions that have no saved fragment state; the ids and
         * selectedPosition must already be loaded.
         */
        @Override
        public Fragment getItem(int position)
        {
            // The pager must be initiated before fragments are created.
            if (selectedPosition < 0)
            {
                throw new IllegalStateException("You need to create me with initiate().");
            }

            currentFragment = null;

            switch (fragmentType)
            {
                // Load notebook list fragment.
                case 1:
                {
                    NotebookFragment notebooksFragment = new NotebookFragment();
                    notebooksFragment.withSettings(noteIds.get(position));

                    currentFragment = notebooksFragment;
                }
                break;

                // Load note list fragment.
                case 2:
                {
                    NoteFragment noteFragment = new NoteFragment();
                    noteFragment.initAdapter(ActivityWithActionBar.this, settings.getRowId(), noteIds.get(position));

                    currentFragment = noteFragment;

                    // A 0 id is the new-note placeholder: it is replaced by the id the fragment
                    // reports after initAdapter, and noteId follows it, so later lookups by id
                    // find this page.
                    if (noteIds.get(position) == 0)
                    {
                        noteId = noteFragment.getNoteId();
                        noteIds.set(position, noteId);
                    }
                }
                break;

                // Load sub-note list fragment.
                case 3:
                {
                    NoteFragment subnoteFragment = new NoteFragment();
                    // The subnote page also gets the parent id, noteId, for which this pager was
                    // opened.
                    subnoteFragment.initAdapterWithParent(ActivityWithActionBar.this, settings.getRowId(), noteIds.get(position), noteId);

                    currentFragment = subnoteFragment;

                    if (noteIds.get(position) == 0)
                    {
                        subnoteId = subnoteFragment.getNoteId();
                        noteIds.set(position, subnoteId);
                    }
                }
                break;

                // Load search fragment.
                case 4:
                {
                    SearchFragment searchFragment = new SearchFragment();
                    searchFragment.setSearchQuery(query);

                    currentFragment = searchFragment;
                }
                break;

                // Load settings fragment.
                case 5:
                {
                    currentFragment = new SettingsFragment();
                }
                break;
            }

            // Recorded under its position, replacing any earlier fragment kept there.
            fragmentsByPosition.put(position, currentFragment);
            return currentFragment;
        }

        public Fragment getFragmentAt(int position)
        {
            return fragmentsByPosition.get(position);
        }

        /**
         * Returns the pending removal index; -1 means nothing is pending.
         */
        public int getPendingRemovalIndex()
        {
            return pendingRemovalIndex;
        }

        public int getNoteIdAt(int position)
        {
            return noteIds.get(position);
        }

        /**
         * Initiate the pager with note ids.
         * @return the selected position.
         */
        public int loadNoteIds()
        {
            // Notebooks page over all folders, notes over the notes of the current notebook, and
            // subnotes over the subnotes of noteId; search and settings run no query.
            final ContentResolver cr = getContentResolver();
            Cursor cursor = null;

            // Calculate the cursor parent and id according to note type.
            switch (fragmentType)
            {
                case 1:
                {
                    cursor = cr.query(PaperbackContract.FolderContract.FOLDERS_URI, null, null,
                        null, null);
                }
                break;
                case 2:
                {
                    cursor = cr.query(ContentUris.withAppendedId(
                        PaperbackContract.NoteContract.NOTES_FOLDER_URI, settings.getRowId()),
                        null, null, null, null);
                }
                break;
                case 3:
                {
                    cursor = cr.query(ContentUris.withAppendedId(
                        PaperbackContract.NoteContract.SUBNOTES_URI, noteId), null,
                        null, null, null);
                }
                break;
                case 5:
                case 4:
                {
                    // No ids are needed because getCount returns 1 for these types; the single
                    // page is position 0.
                    noteIds = null;
                    selectedPosition = 0;

                    // A recreated screen gets its one page back from the fragment manager, not
                    // from getItem.
                    if (!getSupportFragmentManager().getFragments().isEmpty())
                    {
                        fragmentsByPosition.put(0, getSupportFragmentManager().getFragments().get(0));
                    }
                }
                break;
            }

            // Load ids.
            if (cursor != null)
            {
                // For an empty result moveToFirst leaves the cursor after the last row and the
                // loop adds nothing. For example, rows with _ID 7, 9 and 12 give the list [7, 9,
                // 12].
                cursor.moveToFirst();
                noteIds = new ArrayList<>();

                while (!cursor.isAfterLast())
                {
                    noteIds.add(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    cursor.move(1);
                }

                cursor.close();

                // A recreated screen gets its pages back from the fragment manager, not from
                // getItem, so each is recorded at the position of its id.
                for (Fragment restored : getSupportFragmentManager().getFragments())
                {
                    if (restored instanceof NoteFragment)
                    {
                        fragmentsByPosition.put(noteIds.indexOf(((NoteFragment)restored).getNoteId()), restored);
                    }
                    else if (restored instanceof NotebookFragment)
                    {
                        fragmentsByPosition.put(noteIds.indexOf(((NotebookFragment)restored).getSettings().getRowId()), restored);
                    }
                }

                // Add a page for a new note.
                if (noteId == 0 && fragmentType == 2 ||
                    subnoteId == 0 && fragmentType == 3)
                {
                    selectedPosition = noteIds.size();
                    noteIds.add(0);
                }
                else
                {
                    // Find the position of the current item.
                    switch (fragmentType)
                    {
                        // The selected position is the index of the current id, for example noteId
                        // 9 in [7, 9, 12] gives 1; an id that is not listed gives -1.
                        case 1:

                            selectedPosition = noteIds.indexOf(settings.getRowId());
                        break;

                        case 2:

                            selectedPosition = noteIds.indexOf(noteId);
                        break;

                        case 3:

                            selectedPosition = noteIds.indexOf(subnoteId);
                        break;
                    }
                }
            }

            return selectedPosition;
        }
    }

    /**
     * Touch listener for the overlay layout. Listens to ACTION_UP and hides the overflow menu and dialogs,
     * overrides every other ACTION_ type.
     */
    public class OverflowTouchListener implements View.OnTouchListener
    {
        private View imageDialog, deleteDialog, searchDialog, remindDialog, remindStepTwoDialog, moveDialog;

        /**
         * Stores the current page's dialogs and returns this listener, so it can be passed
         * straight to setOnTouchListener.
         */
        public View.OnTouchListener setDialogViews(View imageDialog, View deleteDialog, View searchDialog,
            View remindDialog, View remindStepTwoDialog, View moveDialog)
        {
            this.imageDialog = imageDialog;
            this.deleteDialog = deleteDialog;
            this.searchDialog = searchDialog;
            this.remindDialog = remindDialog;
            this.remindStepTwoDialog = remindStepTwoDialog;
            this.moveDialog = moveDialog;

            return this;
        }

        /**
         * Checks in a fixed order: overflow menu, image, move, delete, search, then both reminder
         * dialogs; only the first visible one is handled. While something is visible every event
         * of the gesture is consumed, and hiding waits for ACTION_UP, so a press that starts here
         * does not reach the views beneath.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Hide overflow menu or dialog on touch release.
            if (overflowLayout.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideOverflowMenu();
                }

                return true;
            }
            else if (imageDialog != null && imageDialog.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideView(imageDialog, 1);
                }

                return true;
            }
            else if (moveDialog != null && moveDialog.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideView(moveDialog, 0);
                }

                return true;
            }
            else if (deleteDialog != null && deleteDialog.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideView(deleteDialog, 0);
                }

                return true;
            }
            else if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideView(searchDialog, 0);
                }

                return true;
            }
            else if (remindDialog != null && remindDialog.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideView(remindDialog, 0);
                }

                return true;
            }
            else if (remindStepTwoDialog != null && remindStepTwoDialog.getVisibility() == View.VISIBLE)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    hideView(remindStepTwoDialog, 0);
                }

                return true;
            }
            else
            {
                // Nothing is open, so the touch is left to the views beneath.
                return false;
            }
        }
    }

    /**
     * Receives the shared outcome of permission request 101; a request answered with more or fewer
     * than one result counts as denied.
     */
    public interface PermissionCallback
    {
        void onPermissionResult(boolean ok);
    }
}
