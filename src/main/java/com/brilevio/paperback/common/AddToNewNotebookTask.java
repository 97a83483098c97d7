/*
 * Runs as a short-lived activity that creates a new notebook and moves a prepared note into it.
 * configure must be called before the activity starts, because the note, notebook list, resolver
 * and calling activity are read from static fields. With three or more folders, onCreate first
 * runs a billing check through a Google account, and onBillingState decides whether editing may go
 * ahead; with fewer, it opens NotebookEditActivity at once. The editor's result either moves the
 * note or destroys its subnotes, then the activity finishes and starts a sync when it stops.
 */
package com.brilevio.paperback.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brilevio.paperback.ContentReceiveDialog;
import com.brilevio.paperback.NotebookEditActivity;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.R;
import com.brilevio.paperback.billing.BillingManager;
import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;

/**
 * Create a new notebook and move the note into it.
 */
public class AddToNewNotebookTask extends Activity implements BillingManager.BillingStateListener {

    /**
     * Static so that values set by configure are still there when the activity instance created by
     * the system reads them.
     */
    private static ContentResolver resolver;
    private static NoteData note;
    private static ArrayList<NoteData> notebooks;
    private static Activity activity;

    public static void configure(Activity activity_, NoteData note_, ArrayList<NoteData> notebooks_,
                                 ContentResolver resolver_) {
        note = note_;
        resolver = resolver_;
        notebooks = notebooks_;
        activity = activity_;
    }

    private void startNotebookEdit() {
        Intent intent = getIntent();

        // Uses request code 1001; the editor's result comes back to onActivityResult below.
        Intent newFolder = new Intent(this, NotebookEditActivity.class);
        intent.putExtra("edit", -1);
        startActivityForResult(newFolder, 1001);
    }

    public void startSignIn() {
        // Clears the current user before verifying without an account name.
        Paperback.setCurrentUser((String) null);
        BillingManager.verifyPromo(AddToNewNotebookTask.this, this, true, null);
    }

    @Override
    public void onBillingState(int state) {
        // States 1 and 2 open the notebook editor, -1 does nothing and leaves this activity open,
        // and any other value shows the purchase dialog.
        switch (state) {
            case 1:
            case 2:
                startNotebookEdit();
                break;

            case -1:
                break;

            default:
                BillingManager.showPurchaseDialog(AddToNewNotebookTask.this, null);
        }
    }

    public void saveWithAccount(GoogleSignInAccount account) {
        String accountName = account.getEmail();
        Paperback.setCurrentUser(accountName);
        BillingManager.verifyPromo(AddToNewNotebookTask.this, this, true, accountName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 200 carries the new folder's id in the "id" extra (0 if absent); the note is
        // moved into it with 0 as the next argument, and the toast is shown on the calling
        // activity.
        if (resultCode == 200) {
            NotesTreeAdapter.moveNote(activity, note, data.getIntExtra("id", 0),
                    0, notebooks, resolver);
            Toast.makeText(activity, activity.getString(R.string.save_confirmation),
                    Toast.LENGTH_SHORT).show();
        } else if (activity instanceof ContentReceiveDialog) {
            // For any other result, subnotes are destroyed only when the caller is a
            // ContentReceiveDialog.
            note.destroySubnotes(false);
        }

        // Finishes on every result, so this activity never stays visible after the editor closes.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At three or more folders, a new folder goes through the promo check, using the last
        // signed-in Google account if one exists; below three, the editor opens directly.
        if (Folder.countFolders(this) >= 3) {
            // Check whether a Google account is already signed in
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

            if (account != null) {
                saveWithAccount(account);
            } else {
                startSignIn();
            }
        } else {
            // Edit a new folder
            startNotebookEdit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Starts a sync each time the activity stops, after the note may have moved.
        PaperbackSyncService.startSync(this);
        super.onStop();
    }
}
