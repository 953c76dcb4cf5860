/*
 * Sets and reads values by key as plain Objects. A Listener hears of changed keys and of conflicts
 * between local and cloud data, and onStoreChangeResponse settles a conflict.
 */
package com.caltavia.ttplugins.core.interfaces;

/** A key-value store kept on the device and synced to the player's cloud save. */
public interface CrossDevicePersistency {
    /**
     * The names onStoreChangeResponse accepts besides "INTERNAL_TTP".
     */
    enum ConflictResolutionResponse { LOCAL, REMOTE }

    interface Listener {
        /** The stored values of these keys changed. */
        void onUpdate(String[] keys);

        /** Local and cloud data differ in these keys; answered with onStoreChangeResponse. */
        void onStoreChangeReasonKey(String[] keys, int reason);
    }

    void setObjectForKey(Object value, String key);

    Object objectForKey(String key);

    /** @param resolution a ConflictResolutionResponse name, or "INTERNAL_TTP" to ask the player */
    void onStoreChangeResponse(String resolution);

    void signIn();

    void signOut();
}
