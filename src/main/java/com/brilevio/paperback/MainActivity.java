package com.brilevio.paperback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The main screen: the notebook grid. Cards start the notebook screens here, and the PIN screen
 * answers here for a locked notebook with the request code of the action to resume.
 */
public class MainActivity extends Activity {

    private NotebookAdapter notebookAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language must be applied before the grid inflates.
        Paperback.applyLanguage(this);
        super.onCreate(savedInstanceState);
        // The fragment manager restores the grid on recreation; adding it again would stack a
        // second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new NotebookGridFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // A sync starts each time the screen leaves view.
        PaperbackSyncService.startSync(this);
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded card; it leaves the screen only when none is expanded.
        if (notebookAdapter != null && notebookAdapter.isExpanded()) {
            notebookAdapter.collapse();
        } else {
            super.onBackPressed();
        }
    }

    public void setNotebookAdapter(NotebookAdapter adapter) {
        notebookAdapter = adapter;
    }

    public GoogleSignInAccount getSignInAccount() {
        // Null when nobody is signed in.
        return GoogleSignIn.getLastSignedInAccount(this);
    }

    public void createNotebook() {
        startActivityForResult(new Intent(this, NotebookEditActivity.class), 1001);
    }

    public void editNotebook(int folderId) {
        Intent intent = new Intent(this, NotebookEditActivity.class);
        intent.putExtra("edit", folderId);
        startActivity(intent);
    }

    public void openNotebook(int folderId) {
        Intent intent = new Intent(this, ActivityWithActionBar.class);
        intent.putExtra("fragment", 1);
        intent.putExtra("edit", folderId);
        startActivity(intent);
    }

    /**
     * Called after a drag ends and after every sync refresh; the grid has already stored the new
     * order and reloaded, so nothing is left to do here.
     */
    public void onDragFinished() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. The notebook id comes back under "edit", 0 when missing.
        if (resultCode != RESULT_OK) return;
        int folderId = data.getIntExtra("edit", 0);
        // 1002 resumes a delete, 1003 an edit and 1004 an open; other codes, 1001 from
        // createNotebook among them, do nothing.
        switch (requestCode) {
            case 1002:
                notebookAdapter.deleteNotebookById(folderId);
                break;
            case 1003:
                editNotebook(folderId);
                break;
            case 1004:
                openNotebook(folderId);
                break;
        }
    }
}
