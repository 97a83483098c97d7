package com.brilevio.paperback.cloud;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brilevio.paperback.ActivityWithActionBar.Refreshable;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.ChecklistItem;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.model.SyncItem;
import com.brilevio.paperback.tasks.GoogleAuthTask;
import com.brilevio.paperback.tasks.HttpRequestTask;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous sync
 * requests and callbacks with the server. It should not be used directly -
 * use {@link #startSync} to initiate sync process.
 */
public class PaperbackSyncService extends IntentService
{
    /**
     * Does nothing when no Google account has signed in on this device. Otherwise the account's
     * email is the only extra sent, and the service reads it back in onHandleIntent.
     */
    public static void startSync(final Activity activity)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null)
        {
            Intent intent = new Intent(activity, PaperbackSyncService.class);
            intent.setAction(ACTION_SYNC);
            intent.putExtra(EXTRA_USER_EMAIL, account.getEmail());
            activity.startService(intent);
        }
    }

    /**
     * push adds to the front of the list, so the newest listener is refreshed first. The list
     * allows duplicates, so a listener added twice is refreshed twice and must be removed twice.
     */
    public static void addListener(Refreshable refreshable)
    {
        listeners.push(refreshable);
    }

    /**
     * LinkedList.remove drops only the first matching entry. Removing a listener that was never
     * added changes nothing.
     */
    public static void removeListener(Refreshable refreshable)
    {
        listeners.remove(refreshable);
    }

    /**
     * Reports a single yes/no answer from checkServerHasData, which calls it exactly once on every
     * path.
     */
    public static abstract class ResultCallback
    {
        public abstract void onResult(boolean result);
    }

    /**
     * Reports true as soon as any type has a server counter above 0. An empty email, a missing
     * token, a failed request, a missing key or a parse error all report false.
     */
    public static void checkServerHasData(final String userEmail, final ResultCallback callback)
    {
        if (TextUtils.isEmpty(userEmail))
            callback.onResult(false);
        else
        {
            GoogleAuthTask.TokenRequest tokenRequest = new GoogleAuthTask.TokenRequest(userEmail, new GoogleAuthTask.TokenCallback()
            {
                @Override
                public void onTokenReceived(String token)
                {
                    if (token == null)
                        callback.onResult(false);
                    else
                    {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", token);
                        HttpRequestTask.HttpRequest request = new HttpRequestTask.HttpRequest("GET", "sync/state", params, new HttpRequestTask.JsonResponseCallback()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                if (response == null)
                                {
                                    callback.onResult(false);
                                    return;
                                }
                                try
                                {
                                    if (response.getInt("folders") > 0)
                                    {
                                        callback.onResult(true);
                                        return;
                                    }
                                    if (response.getInt("notes") > 0)
                                    {
                                        callback.onResult(true);
                                        return;
                                    }
                                    if (response.getInt("attachments") > 0)
                                    {
                                        callback.onResult(true);
                                        return;
                                    }
                                    if (response.getInt("todo") > 0)
                                    {
                                        callback.onResult(true);
                                        return;
                                    }
                                }
                                catch (JSONException ignore){}
                                callback.onResult(false);
                            }

                        });
                        new HttpRequestTask().execute(request);
                    }
                }
            });

            new GoogleAuthTask().execute(tokenRequest);
        }
    }

    /**
     * Static, so it is shared by every instance of the service. Only pullCallback reads it, after
     * a successful pull.
     */
    private static final LinkedList<Refreshable> listeners = new LinkedList<>();

    /**
     * The intent extra key that carries the account email from startSync to onHandleIntent.
     */
    private static final String EXTRA_USER_EMAIL = "email";

    /**
     * The only action this service handles, checked both through syncFilter and again in
     * handleSyncAction.
     */
    private static final String ACTION_SYNC = "com.brilevio.paperbackcore.cloud.SYNC";

    /**
     * Matches only ACTION_SYNC; onHandleIntent ignores intents whose action it rejects.
     */
    private final IntentFilter syncFilter;

    /**
     * Holds, for each type name, the server counter recorded after the last successful pull or
     * push of that type. A type never synced reads as 0.
     */
    private final SharedPreferences syncPrefs;

    private String userEmail;

    /**
     * Filled by compareSyncState with the rows to push, keyed by type name. buildPushData reads
     * it, and pushCallback reads its key set.
     */
    private HashMap<String, LinkedList<SyncItem>> localChanges;

    /**
     * Types whose server counter moved while nothing changed locally. applyPulledChanges
     * overwrites the local data for these types.
     */
    private LinkedList<String> pullTypes;

    /**
     * Types whose server counter and local data both moved since the last sync.
     * applyConflictingChanges handles them.
     */
    private LinkedList<String> conflictTypes;

    public PaperbackSyncService()
    {
        super("PaperbackSyncService");
        syncFilter = new IntentFilter();
        syncFilter.addAction(ACTION_SYNC);
        // The counters belong to the current account's database, so they are kept per account.
        String user = Paperback.getCurrentUser();
        // A current user "u1" gives the preferences file "u1.sync". An empty or null user gives
        // the file "sync".
        syncPrefs = Paperback.getInstance().getSharedPreferences((TextUtils.isEmpty(user) ? "" : user + ".") + "sync", MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        userEmail = intent.getStringExtra(EXTRA_USER_EMAIL);
        // The per-run collections are recreated on every intent, so the lists built by
        // compareSyncState start empty.
        localChanges = new HashMap<>();
        pullTypes = new LinkedList<>();
        conflictTypes = new LinkedList<>();

        Log.i("PaperbackSyncService", "Sync initiated for user <" + userEmail + ">.");

        // An intent without an email is dropped after the log line, with no failure reported.
        if (syncFilter.matchAction(action) && !TextUtils.isEmpty(userEmail))
            handleSyncAction(action);
    }

    /**
     * Only logs; no listener or caller is told about the failure.
     */
    private void reportFailure()
    {
        Log.i("PaperbackSyncService", "Sync task failed.");
    }

    /**
     * Sends the last stored counters as "state" next to the changed rows. If the rows cannot be
     * serialised, no request is made.
     */
    private void pushChanges(String token, SyncEntry[] state)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("state", stateToJson(state));

        JSONObject jsonData = buildPushData();

        if (jsonData == null)
        {
            reportFailure();
            return;
        }

        params.put("data", jsonData.toString());

        HttpRequestTask.HttpRequest request = new HttpRequestTask.HttpRequest("POST", "sync/push", params, pushCallback);
        new HttpRequestTask().execute(request);
    }

    /**
     * Builds an object with one array per type in localChanges, each element produced by the
     * item's toJson. Any JSONException discards the whole object and returns null.
     */
    private JSONObject buildPushData()
    {
        JSONObject jsonData = new JSONObject();

        try
        {
            for (String key : localChanges.keySet())
            {
                JSONArray typeData = new JSONArray();
                for (SyncItem item : localChanges.get(key))
                {
                    JSONObject jsonObject = item.toJson();
                    typeData.put(jsonObject);
                }
                jsonData.put(key, typeData);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            jsonData = null;
        }
        return jsonData;
    }

    /**
     * The response goes to stateCallback, which drives the rest of the run.
     */
    private void requestServerState(String token)
    {
        Log.i("PaperbackSyncService", "Requesting server's sync state...");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        HttpRequestTask.HttpRequest request = new HttpRequestTask.HttpRequest("GET", "sync/state", params, stateCallback);
        new HttpRequestTask().execute(request);
    }

    /**
     * Worked cases with last=10. remote=12 and local=10 pulls. remote=12 and local=11 is a
     * conflict. remote=10 and local=13 pushes. remote=10 and local=10 is up to date and gets
     * cleaned. A server counter below last (remote=8) also falls through to the push branch. Each
     * type lands in exactly one of these outcomes, so the pull and push callbacks never write the
     * same counter.
     */
    private void compareSyncState(SyncEntry entry)
    {
        Log.i("PaperbackSyncService", entry.getType().toUpperCase() +
                ": remote=" + entry.getRemoteCount() +
                ", local=" + entry.getLocalCount() +
                ", last=" + entry.getLastCount() + ".");

        if (entry.getRemoteCount() > entry.getLastCount())
        {
            LinkedList<String> targetList;
            if (entry.getLocalCount() == entry.getLastCount())
            {
                Log.i("PaperbackSyncService", entry.getType().toUpperCase() + ": pulling changes...");
                targetList = pullTypes;
            }
            else
            {
                Log.i("PaperbackSyncService", entry.getType().toUpperCase() + ": pulling with possible conflicts...");
                targetList = conflictTypes;
            }

            targetList.add(entry.getType());
        }
        else if (entry.getRemoteCount() == entry.getLastCount() && entry.getLocalCount() <= entry.getLastCount())
        {
            Log.i("PaperbackSyncService", entry.getType().toUpperCase() + ": up-to-date.");
            Log.i("PaperbackSyncService", entry.getType().toUpperCase() + ": cleaning deleted rows...");
            // Runs the provider's clean path for this type only when neither side has changed
            // since the last sync.
            Paperback.getInstance().getContentResolver()
                    .delete(Uri.parse("content://" + PaperbackContract.AUTHORITY + "/clean/" + entry.getType()), null, null);
        }
        else
        {
            Log.i("PaperbackSyncService", entry.getType().toUpperCase() + ": pushing changes...");
            // Loads the rows now, before any request is made, so pushChanges only serialises what
            // is already in localChanges.
            localChanges.put(entry.getType(), loadLocalChanges(entry));
        }
    }

    /**
     * Maps each type to its last stored counter, not to the remote or local value. Returns null if
     * any put fails.
     */
    private String stateToJson(SyncEntry[] state)
    {
        JSONObject stateJson = new JSONObject();

        try
        {
            for (SyncEntry entry : state)
            {
                stateJson.put(entry.getType(), entry.getLastCount());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return stateJson.toString();
    }

    /**
     * Also requires Paperback.canSyncNotes(). When the token is missing, the run stops after the
     * failure log.
     */
    private void handleSyncAction(String action)
    {
        if (ACTION_SYNC.equals(action) && Paperback.canSyncNotes())
        {
            GoogleAuthTask.TokenRequest tokenRequest = new GoogleAuthTask.TokenRequest(userEmail, new GoogleAuthTask.TokenCallback()
            {
                @Override
                public void onTokenReceived(String token)
                {
                    if (token == null)
                        reportFailure();
                    else
                        requestServerState(token);
                }
            });

            new GoogleAuthTask().execute(tokenRequest);
        }
    }

    /**
     * The query URI carries the type name and the server counter, for example ".../new/notes/12".
     * Each row becomes the model class for that type. A type name outside the four known ones
     * yields an empty list, and a null cursor throws instead of returning.
     */
    private LinkedList<SyncItem> loadLocalChanges(SyncEntry forEntry)
    {
        Cursor localData = getContentResolver().query(Uri.parse("content://" + PaperbackContract.AUTHORITY +
                "/new/" + forEntry.getType() + "/" + forEntry.getRemoteCount()), null, null, null, null);

        if (localData == null)
            throw new NullPointerException("Updated data request for " + forEntry.getType() + " returned null cursor.");

        LinkedList<SyncItem> itemList = new LinkedList<>();

        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty list is returned.
        localData.moveToFirst();
        while (!localData.isAfterLast())
        {
            SyncItem localItem = null;
            switch (forEntry.getType())
            {
                case "folders":
                    localItem = new Folder(localData);
                    break;
                case "notes":
                    localItem = new NoteData(localData);
                    break;
                case "todo":
                    localItem = new ChecklistItem(localData);
                    break;
                case "attachments":
                    localItem = new Attachment(localData);
                    break;
            }

            if (localItem != null)
                itemList.add(localItem);

            localData.moveToNext();
        }

        localData.close();

        return itemList;
    }

    /**
     * For each pulled type, each server item is loaded locally by its global_id, filled from the
     * JSON and saved. The type's new counter is then written from the response's "state" object
     * into the caller's editor, which this method does not apply.
     */
    private SharedPreferences.Editor applyPulledChanges(SharedPreferences.Editor editor, JSONObject data) throws JSONException
    {
        for (String type : pullTypes)
        {
            JSONArray typeData = data.getJSONArray(type);

            for (int i=0; i<typeData.length(); i++)
            {
                JSONObject jsonObject = typeData.getJSONObject(i);

                SyncItem localItem = null;
                switch (type)
                {
                    case "folders":
                        localItem = new Folder(this, jsonObject.getString("global_id"));
                        break;
                    case "notes":
                        localItem = new NoteData(this, jsonObject.getString("global_id"));
                        break;
                    case "todo":
                        localItem = new ChecklistItem(this, jsonObject.getString("global_id"));
                        break;
                    case "attachments":
                        localItem = new Attachment(this, jsonObject.getString("global_id"));
                        break;
                }

                if (localItem != null)
                {
                    if (localItem.isInTrash() && !localItem.isDeleted()) // restore trashed item before updating it
                        localItem = localItem.restore(this);

                    // Reminders are cancelled under the old note data before readJson changes it.
                    // They are scheduled again below from the pulled reminder, so an updated or
                    // cleared reminder does not leave an old alarm behind.
                    if (type.equals("notes"))
                    {
                        NoteData note = (NoteData)localItem;
                        if (note.getReminder() > 0)
                        {
                            PaperbackNotificationLauncher.cancelAlarms(note.getId());
                            PaperbackNotificationLauncher.cancelNotification(note.getId());
                        }
                    }

                    if (localItem.readJson(jsonObject))
                    {
                        localItem.save(this, true);

                        if (type.equals("notes"))
                        {
                            NoteData note = (NoteData)localItem;
                            if (note.getReminder() > 0)
                                PaperbackNotificationLauncher.scheduleAlarms(note);
                        }
                    }
                    else
                        Log.w("PaperbackSyncService", "Failed to parse pulled data for one of " + type + ".");
                }
                else
                    Log.w("PaperbackSyncService", "Failed to find data with id of one of pulled " + type + ".");
            }

            // Throws if "state" lacks this type. pullCallback has already checked that all four
            // keys exist.
            editor.putInt(type, data.getJSONObject("state").getInt(type));
        }
        return editor;
    }

    /**
     * Handles conflict types item by item. If the local item changed after the last sync and
     * differs from the pulled data, the pulled data is saved as a separate linked alternative.
     * Otherwise the pulled data overwrites the local item, as in a plain pull.
     */
    private SharedPreferences.Editor applyConflictingChanges(SharedPreferences.Editor editor, JSONObject data) throws JSONException
    {
        for (String type : conflictTypes)
        {
            // Read from syncPrefs rather than the editor, so this is still the counter from before
            // this pull. With lastCount=10, a local version of 12 that differs gets an
            // alternative, while a version of 9 is overwritten.
            int lastCount = syncPrefs.getInt(type, 0);

            // Obtain array of conflicting data
            JSONArray typeData = data.getJSONArray(type);

            for (int i=0; i<typeData.length(); i++)
            {
                // Get json object for conflicting data
                JSONObject jsonObject = typeData.getJSONObject(i);

                // Get instance of conflicting local data
                SyncItem localItem = null;
                // localItem is null only for an unrecognised type name.
                switch (type)
                {
                    case "folders":
                        localItem = new Folder(this, jsonObject.getString("global_id"));
                        break;
                    case "notes":
                        localItem = new NoteData(this, jsonObject.getString("global_id"));
                        break;
                    case "todo":
                        localItem = new ChecklistItem(this, jsonObject.getString("global_id"));
                        break;
                    case "attachments":
                        localItem = new Attachment(this, jsonObject.getString("global_id"));
                        break;
                }

                if (localItem != null)
                {
                    // Keep a local alternative only if the local item changed after
                    // the last sync and differs from the pulled data.
                    if (localItem.getVersion() > lastCount && !localItem.matchesJson(jsonObject))
                    {
                        // Create alternative to local data
                        SyncItem localDataAlternative = null;
                        // Each case creates a blank, unsaved instance of the same model class. Its
                        // generated global id is kept in place of the pulled one.
                        switch (type)
                        {
                            case "folders":
                                localDataAlternative = new Folder();
                                break;
                            case "notes":
                                localDataAlternative = new NoteData(0);
                                break;
                            case "todo":
                                localDataAlternative = new ChecklistItem(null, 0);
                                break;
                            case "attachments":
                                localDataAlternative = new Attachment(0, null);
                                break;
                        }

                        // Cache locally generated id
                        String origId = localDataAlternative.getGlobalId();

                        // Fill local alternative with pulled data
                        if (localDataAlternative.readJson(jsonObject))
                        {
                            // Assign local id to the new alternative
                            localDataAlternative.setGlobalId(origId);
                            // Reset save state of the alternative
                            localDataAlternative.resetSaved();
                            // Link the alternative to the local item's id
                            localDataAlternative.setAlternative(localItem.getGlobalId(), true);
                            // Save new alternative
                            localDataAlternative.save(this, true);

                            // The alternative carries the pulled reminder, so its alarms are
                            // scheduled. The local item keeps its own reminder untouched.
                            if (type.equals("notes"))
                            {
                                NoteData note = (NoteData)localDataAlternative;
                                if (note.getReminder() > 0)
                                    PaperbackNotificationLauncher.scheduleAlarms(note);
                            }

                            // Link the local item to the alternative's id
                            localItem.setAlternative(localDataAlternative.getGlobalId(), false);
                            // Save the local item
                            localItem.save(this, true);
                        }
                        else
                            Log.w("PaperbackSyncService", "Failed to create alternative data for one of " + type + ".");
                    }
                    else
                    {
                        // Same sequence as applyPulledChanges: restore from trash, cancel old
                        // reminders, overwrite, save, then schedule from the new data.
                        if (localItem.isInTrash() && !localItem.isDeleted()) // restore trashed item before updating it
                            localItem = localItem.restore(this);

                        if (type.equals("notes"))
                        {
                            NoteData note = (NoteData)localItem;
                            if (note.getReminder() > 0)
                            {
                                PaperbackNotificationLauncher.cancelAlarms(note.getId());
                                PaperbackNotificationLauncher.cancelNotification(note.getId());
                            }
                        }

                        if (localItem.readJson(jsonObject))
                        {
                            localItem.save(this, true);
                            if (type.equals("notes"))
                            {
                                NoteData note = (NoteData)localItem;
                                if (note.getReminder() > 0)
                                    PaperbackNotificationLauncher.scheduleAlarms(note);
                            }
                        }
                        else
                            Log.w("PaperbackSyncService", "Failed to parse pulled data for one of " + type + ".");
                    }
                }
                else
                    Log.w("PaperbackSyncService", "Failed to find data for one of " + type + ".");
            }

            // Stores the server's counter for this conflict type in the shared editor.
            editor.putInt(type, data.getJSONObject("state").getInt(type));
        }

        return editor;
    }

    /**
     * Sends the last stored counters as "state". The response goes to pullCallback, which reads
     * pullTypes and conflictTypes.
     */
    private void requestPull(String token, SyncEntry[] state)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("state", stateToJson(state));
        HttpRequestTask.HttpRequest request = new HttpRequestTask.HttpRequest("GET", "sync/pull", params, pullCallback);
        new HttpRequestTask().execute(request);
    }

    /**
     * Requires all four counters before building any entry. When both pull and push work exists,
     * each one gets its own token and request, and the code sets no order between the two
     * callbacks.
     */
    private HttpRequestTask.JsonResponseCallback stateCallback = new HttpRequestTask.JsonResponseCallback()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Log.i("PaperbackSyncService", "Server's sync state received.");
            if (response == null || !response.has("folders") || !response.has("notes") || !response.has("attachments") || !response.has("todo"))
                reportFailure();
            else
            {
                SyncEntry[] state;
                try
                {
                    // The local count for each type is the model class's version state. Each entry
                    // reads its last counter from syncPrefs when it is built.
                    state = new SyncEntry[] {
                            new SyncEntry("folders", response.getInt("folders"), Folder.getVersionState(PaperbackSyncService.this)),
                            new SyncEntry("notes", response.getInt("notes"), NoteData.getVersionState(PaperbackSyncService.this)),
                            new SyncEntry("attachments", response.getInt("attachments"), Attachment.getVersionState(PaperbackSyncService.this)),
                            new SyncEntry("todo", response.getInt("todo"), ChecklistItem.getVersionState(PaperbackSyncService.this))
                    };
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    reportFailure();
                    return;
                }

                for (SyncEntry entry : state)
                {
                    compareSyncState(entry);
                }

                // When every type is up to date, no further request is made, and "resolved" is
                // logged either way.
                if (pullTypes.size() > 0 || conflictTypes.size() > 0)
                {
                    GoogleAuthTask.TokenRequest tokenRequest = new GoogleAuthTask.TokenRequest(userEmail, new GoogleAuthTask.TokenCallback()
                    {
                        @Override
                        public void onTokenReceived(String token)
                        {
                            if (token == null)
                                reportFailure();
                            else
                                requestPull(token, state);
                        }
                    });

                    new GoogleAuthTask().execute(tokenRequest);
                }

                // The rows were already loaded by compareSyncState, so pushing only needs a fresh
                // token.
                if (localChanges.size() > 0)
                {
                    GoogleAuthTask.TokenRequest tokenRequest = new GoogleAuthTask.TokenRequest(userEmail, new GoogleAuthTask.TokenCallback()
                    {
                        @Override
                        public void onTokenReceived(String token)
                        {
                            if (token == null)
                                reportFailure();
                            else
                                pushChanges(token, state);
                        }
                    });

                    new GoogleAuthTask().execute(tokenRequest);
                }

                Log.i("PaperbackSyncService", "Server's sync state resolved.");
            }
        }
    };

    private HttpRequestTask.JsonResponseCallback pullCallback = new HttpRequestTask.JsonResponseCallback()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            // The pull is applied only when "state" holds all four counters and the response has
            // an array for every pulled and conflicting type. With pullTypes=[notes] and no
            // "notes" key, nothing is saved and the failure is logged.
            boolean requirementsMet = (response != null && response.has("state"));
            try
            {
                if (requirementsMet)
                {
                    JSONObject stateObject = response.getJSONObject("state");
                    requirementsMet = stateObject.has("folders") &&
                            stateObject.has("notes") &&
                            stateObject.has("attachments") &&
                            stateObject.has("todo");
                    for (String type : pullTypes)
                    {
                        requirementsMet = requirementsMet && response.has(type);
                    }
                    for (String type : conflictTypes)
                    {
                        requirementsMet = requirementsMet && response.has(type);
                    }
                }

                if (requirementsMet)
                {
                    // Both apply steps write into one editor, which is applied only if neither
                    // step throws. So the stored counters move only after every type has been
                    // processed without a JSON error. Rows saved before an exception stay saved,
                    // though. Conflicting types go first: a pulled item that refers to one of
                    // them would otherwise leave a placeholder that reads as a local change.
                    SharedPreferences.Editor editor = syncPrefs.edit();
                    applyConflictingChanges(editor, response);
                    applyPulledChanges(editor, response);
                    editor.apply();

                    // Listeners are refreshed only here. A push alone or an up-to-date run
                    // refreshes nothing.
                    for (Refreshable refreshable : listeners)
                    {
                        refreshable.onRefresh();
                    }
                }
                else
                {
                    Log.i("PaperbackSyncService", "Changes pull was not successful.");
                    reportFailure();
                }
            }
            catch (JSONException e)
            {
                Log.w("PaperbackSyncService", "Failed to save pulled data.");
                e.printStackTrace();
                reportFailure();
            }
        }
    };

    /**
     * The response must report saved=true and hold all four counters. Only the types that were
     * pushed get their stored counter updated: pushing notes alone sets just the "notes" key. A
     * "saved" value that is not a boolean throws and is reported as a failure.
     */
    private HttpRequestTask.JsonResponseCallback pushCallback = new HttpRequestTask.JsonResponseCallback()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            try
            {
                if (response == null ||
                        !response.has("saved") ||
                        !response.getBoolean("saved") ||
                        !response.has("folders") ||
                        !response.has("notes") ||
                        !response.has("attachments") ||
                        !response.has("todo"))
                {
                    Log.i("PaperbackSyncService", "Changes push was not successful.");
                    reportFailure();
                }
                else
                {
                    Log.i("PaperbackSyncService", "Changes pushed to the server.");
                    SharedPreferences.Editor editor = syncPrefs.edit();
                    for (String type : localChanges.keySet())
                    {
                        editor.putInt(type, response.getInt(type));
                    }
                    editor.apply();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                reportFailure();
            }
        }
    };

    /**
     * An inner class, not a static one, because the constructor reads the enclosing service's
     * syncPrefs. Each entry is a fixed snapshot taken when the state response arrives.
     */
    private class SyncEntry
    {
        private String type;

        private int remoteCount;

        private int localCount;

        private int lastCount;

        /**
         * lastCount defaults to 0 for a type never synced. On a first sync with remote=5 and
         * local=0, compareSyncState therefore pulls.
         */
        public SyncEntry(String type, int remoteCount, int localCount)
        {
            this.type = type;
            this.remoteCount = remoteCount;
            this.localCount = localCount;
            lastCount = syncPrefs.getInt(type, 0);
        }

        public String getType()
        {
            return type;
        }

        public int getRemoteCount()
        {
            return remoteCount;
        }

        public int getLocalCount()
        {
            return localCount;
        }

        public int getLastCount()
        {
            return lastCount;
        }
    }
}
