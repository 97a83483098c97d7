package com.brilevio.paperback.model;

import android.content.Context;

import org.json.JSONObject;

/**
 * An item that can be synced with cloud.
 */
public interface SyncItem
{
    /**
     * Version of the sync item.
     * @return version as integer
     */
    int getVersion();
    /**
     * Global ID of the sync item.
     * @return ID as String
     */
    String getGlobalId();
    /**
     * Checks if alternative is set.
     * @return true if alternative is set, false otherwise
     */
    boolean hasAlternative();
    /**
     * Creates a JSON object out of the sync item.
     * @return JSON object of the item
     */
    JSONObject toJson();
    /**
     * Overwrites values of the item with those from JSON object.
     * @param data supplied JSON object
     * @return success
     */
    boolean readJson(JSONObject data);
    /**
     * Saves the sync item into current database.
     */
    void persist();
    /**
     * Checks if the contents of the item are the same.
     * @param data supplied JSON object
     * @return true if same, false otherwise
     */
    boolean matchesJson(JSONObject data);
    /**
     * Saves the sync item into current database.
     * @param context application context
     * @param keepVersion if true, version values will be saved instead of increment, false otherwise
     */
    void save(Context context, boolean keepVersion);
    /**
     * Sets the global ID of the item.
     * @param value supplied ID
     */
    void setGlobalId(String value);
    /**
     * Sets an alternative for the sync item.
     * @param value supplied alternative
     * @param isCloud if true, alternative is remote, if false, it is local
     */
    void setAlternative(String value, boolean isCloud);
    /**
     * Gets the alternative of the sync item.
     * @param context application context
     * @return alternative as new SyncItem
     */
    SyncItem fetch(Context context);
    /**
     * Checks whether the alternative is cloud type.
     * @return true if alternative is cloud, false otherwise
     */
    boolean isRemote();
    /**
     * Checks whether the item is marked deleted (the schema's deleted flag).
     */
    boolean isInTrash();
    /**
     * Checks whether no stored row stands behind the item.
     */
    boolean isDeleted();
    /**
     * Clears the deleted flag of the item's row.
     * @param context application context
     * @return the item reloaded from its row
     */
    SyncItem restore(Context context);
    /**
     * Forgets the item's row, so that the next save stores it as a new row.
     */
    void resetSaved();
}
