/*
 * Keeps a local JSON key/value cache in sync with a Play Games saved-game snapshot. Writes go to
 * the cache first and mark it dirty. When a snapshots client exists, a write is saved by opening
 * the snapshot, writing the whole cache into it and committing. After sign-in, the first listed
 * snapshot is loaded. Its contents replace the cache and listeners hear the changed keys, unless
 * the cache is dirty; in that case an offline conflict is held until a choice is made. Conflicted
 * opens are stored in shared conflict state, and the choice arrives through onStoreChangeResponse
 * or a built-in dialog; resolving then writes the chosen data and loops back through
 * onActivityResult.
 */
package com.caltavia.ttplugins.crossdevicepersistency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.gpg.TTPGoogleSignInService;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the store that callers use, as a service in the service map and as a sign-in listener.
 * The snapshots client that every cloud step needs exists only between sign-in success and
 * sign-out.
 */
public class TTPCrossDevicePersistencyImpl implements TTPService, CrossDevicePersistency, TTPGoogleSignInService.GoogleSignInListener {
    private final static String TAG = TTPCrossDevicePersistencyImpl.class.getSimpleName();

    /**
     * Text for the built-in conflict dialogs; the constructor copies these into the final fields,
     * so both dialogs always show these strings.
     */
    private static final String DEFAULT_CONFLICT_MESSAGE = "Data for this game was updated from another device. Would like to keep your local data, or update from the remote device?";
    private static final String DEFAULT_CONFLICT_TITLE = "Game data cloud update";
    private static final String DEFAULT_CONFLICT_LOCAL_BUTTON = "Local";
    private static final String DEFAULT_CONFLICT_REMOTE_BUTTON = "Remote";

    /**
     * Intent extra key; when it is absent onActivityResult does a plain load or save, and when
     * present it resolves that conflict.
     */
    public static final String CONFLICT_ID  = "conflictId";

    /**
     * Request codes matched in onActivityResult and stored with a conflict, so a resolution loops
     * back to a load (9005) or a save (9004).
     */
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;

    /**
     * Intent extra key for the snapshot metadata; onActivityResult does nothing with an intent
     * that lacks it.
     */
    public static final String SNAPSHOT_METADATA = "snapshotmeta";
    public static final String SNAPSHOT_METADATA_LIST = "snapshotmetaList";

    /**
     * Local cache of all stored keys; writeSnapshot serializes all of it, so every save uploads
     * every key, not just the changed one.
     */
    private CachedJson mSyncedMap;
    /**
     * Notified of changed keys and asked to pick a side in conflicts; being a set, a given
     * listener instance is held at most once.
     */
    private Set<Listener> mListeners;

    /**
     * Shared by the load, save and response paths; there is a single instance, so a new conflict
     * overwrites the fields of one not yet answered.
     */
    private ConflictState mCurrentConflictState;

    /**
     * Metadata of the last snapshot read; null until a load, in which case saves fall back to
     * mCurrentSaveName.
     */
    private SnapshotMetadata mCurrentSnapshot = null;
    /**
     * Together with currentConflictChoice, lets further conflicts during one resolution reuse the
     * choice already made; see processOpenDataOrConflict.
     */
    private boolean mIsResolvingOnlineConflict = false;
    private CrossDevicePersistency.ConflictResolutionResponse currentConflictChoice;

    private TTPLocalStorage mLocalStorage;

    private SnapshotsClient mSnapshotsClient = null;
    private Activity mActivity;
    private TTPGoogleSignInService mTTPGoogleSignInService;

    /**
     * Name opened when no metadata is known; readSavedGame replaces it with the loaded snapshot's
     * name, and because opens by name create a missing snapshot, a save with no prior load creates
     * one under this name.
     */
    private String mCurrentSaveName = "snapshotTemp";

    private final String mConflictTitle;
    private final String mConflictMessage;
    private final String mLocalButton;
    private final String mRemoteButton;

    /**
     * Boolean key in TTPLocalStorage that is true while local edits have not yet been committed to
     * the server.
     */
    public static final String  LOCAL_STORAGE_CDP_DIRTY_FLAG  = "ttpCDPDirtyFlag";

    /**
     * Listeners receive the ordinal, so SERVER_CHANGE is sent as 0 and ACCOUNT_CHANGE as 1;
     * reordering the constants changes those numbers.
     */
    public enum CDPReason
    {
        SERVER_CHANGE,
        ACCOUNT_CHANGE
    }

    /**
     * Details of the conflict awaiting an answer. OFFLINE uses saveGameJson, the server copy read
     * while the cache was dirty; ONLINE uses the two snapshots, the conflictId and the requestCode
     * from a conflicted open.
     */
    static class ConflictState {
        enum Type
        {
            NONE,
            OFFLINE,
            ONLINE
        }

        public Type conflictType = Type.NONE;

        private JSONObject saveGameJson = null;

        private Snapshot localSnapshot  = null;
        private Snapshot remoteSnapshot = null;
        private String conflictId = null;
        private int requestCode;
    }

    /**
     * Looks up its collaborators in the service map and wires itself to them: it becomes a sign-in
     * listener, builds local storage and the cache from the activity, adds a messenger listener
     * only when that service is present, and routes activity results to onActivityResult. The
     * sign-in, app-info and life-cycle services are used without a null check, so they must
     * already be in the map.
     */
    public TTPCrossDevicePersistencyImpl(TTPServiceManager.ServiceMap ttpServiceMap, JSONObject creationParams) {
        //      Google service (setup registers it under GooglePlayGames)
        mTTPGoogleSignInService = ttpServiceMap.getService(GooglePlayGames.class);
        mTTPGoogleSignInService.addGoogleSignInListener(this, true);

        mActivity = ((TTPAppInfo)ttpServiceMap.getService(TTPAppInfo.class)).getActivity();

        mConflictTitle = DEFAULT_CONFLICT_TITLE;
        mConflictMessage = DEFAULT_CONFLICT_MESSAGE;
        mLocalButton = DEFAULT_CONFLICT_LOCAL_BUTTON;
        mRemoteButton = DEFAULT_CONFLICT_REMOTE_BUTTON;

        mLocalStorage = new TTPLocalStorage(mActivity);

        mSyncedMap = new CachedJson(mActivity);
        mListeners = new HashSet<>();

        TTPUnityMessenger unityMessenger = ttpServiceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            mListeners.add(new TTPUnityCDPListener(unityMessenger));
        }

        TTPAppLifeCycleMgr ttpAppLifeCycleMgr = ttpServiceMap.getService(TTPAppLifeCycleMgr.class);

        mCurrentConflictState = new ConflictState();

        // Only onActivityResult does work here; its return value tells the life-cycle manager
        // whether this class handled the request code.
        ttpAppLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
            }

            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return TTPCrossDevicePersistencyImpl.this.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Handles the two snapshot request codes and is also called directly after a resolved snapshot
     * is written. A result other than RESULT_OK, or one without metadata, is consumed but does
     * nothing. With a conflict id the conflict is resolved; without one the snapshot is loaded
     * (9005) or saved (9004). Any other code returns false.
     */
    private boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_LOAD_SNAPSHOT) {
            // Load a snapshot.
            Log.d(TAG, "Loading a snapshot resultCode = " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra(SNAPSHOT_METADATA)) {
                    String conflictId = data.getStringExtra(CONFLICT_ID);
                    SnapshotMetadata snapshotMetadata =
                        data.getParcelableExtra(SNAPSHOT_METADATA);

                    if (conflictId == null) {
                        loadFromSnapshot(snapshotMetadata);
                    } else {
                        // resolve the conflict
                        Log.d(TAG, "resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, snapshotMetadata);
                    }
                }
            }

            return true;
        } else if (requestCode == RC_SAVE_SNAPSHOT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra(SNAPSHOT_METADATA)) {
                    String conflictId = data.getStringExtra(CONFLICT_ID);
                    SnapshotMetadata snapshotMetadata =
                        data.getParcelableExtra(SNAPSHOT_METADATA);

                    if (conflictId == null) {
                        saveSnapshot(snapshotMetadata);
                    } else {
                        // resolve the conflict
                        Log.d(TAG, "resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, snapshotMetadata);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Decodes the bytes with the platform default charset. Blank text such as three spaces gives
     * an empty object; text that is not JSON, such as abc, is logged and also gives an empty
     * object; valid text such as {"a":1} gives that object.
     */
    private JSONObject convertByteSnapshotJSON (byte[] byteContent)
    {
        String stringSnapshot = new String(byteContent);

        // if the savegame is empty, return an empty json (this is as empty as it gets)
        if (stringSnapshot.trim().equals(""))
            return new JSONObject();

        JSONObject jsonSnapshot = null;

        try {
            jsonSnapshot = new JSONObject(stringSnapshot);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonSnapshot == null) {
            return new JSONObject();
        }

        return jsonSnapshot;
    }

    /**
     * Joins two arrays into a new one of a's element type; for a of length 2 and b of length 1 the
     * result has length 3, with a at indexes 0 and 1 and b at 2. Neither array may be null.
     */
    private <T> T[] concatenate(T[] a, T[] b)
    {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    private void logJsons(JSONObject localJson, JSONObject remoteJson)
    {
        Log.v(TAG,"compareJsonsAndNotify..... \n Local json :\n" + localJson.toString() + "\n... remote:\n " + remoteJson.toString());
    }

    /**
     * Returns the keys that the two TTPUtils helpers report for the pair, modified ones first, or
     * null when there are none; null is how callers detect matching contents. Example: modified
     * [score] and exclusive [] give [score].
     */
    @Nullable
    private String[] getKeysDiffForJsons(JSONObject localJson, JSONObject remoteJson)
    {
        logJsons(localJson, remoteJson);
        String [] modifiedKeys = TTPUtils.getJsonsConflictKeysChanged(localJson, remoteJson);
        String [] mutuallyExclusiveKeys = TTPUtils.getJsonsMutuallyExclusiveKeys(localJson, remoteJson);

        String [] keysToNotify = concatenate(modifiedKeys, mutuallyExclusiveKeys);

        if(keysToNotify != null && keysToNotify.length > 0) {
            return keysToNotify;
        }
        else
        {
            if(mutuallyExclusiveKeys.length > 0)
            {
                Log.v(TAG, "automatic sync - no conflict");
            }
            return null;
        }
    }

    /**
     * Listeners are called only when the key list is not null, so matching contents cause no
     * update calls.
     */
    private void compareJsonsAndNotify(JSONObject localJson, JSONObject remoteJson)
    {
        String[] keysToNotify = getKeysDiffForJsons(localJson, remoteJson);

        if (keysToNotify != null) {
            for (Listener listener : mListeners) {
                listener.onUpdate(keysToNotify);
            }
        }
    }

    /**
     * Equal here means the diff helpers report no keys for the pair.
     */
    private boolean areJsonsEqual(JSONObject localJson, JSONObject remoteJson)
    {
        return getKeysDiffForJsons(localJson, remoteJson) == null;
    }

    /**
     * Records the snapshot's metadata and name so later saves target the same snapshot, then
     * parses its contents into the conflict state. Throws IOException when the contents cannot be
     * read, after the metadata and name have already been updated.
     */
    private void readSavedGame(Snapshot snapshot) throws IOException
    {
        mCurrentSnapshot = snapshot.getMetadata();
        mCurrentSaveName = snapshot.getMetadata().getUniqueName();

        mCurrentConflictState.saveGameJson = convertByteSnapshotJSON(snapshot.getSnapshotContents().readFully());

        JSONObject jsonLocal = mSyncedMap.getJsonObject();
        // The dirty flag means local edits were not yet saved to the server. In that
        // case the server copy is held in saveGameJson as an offline conflict instead of
        // overwriting the local cache, and listeners decide through onStoreChangeResponse.
        if (mLocalStorage.getBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, false)) {
            mCurrentConflictState.conflictType = ConflictState.Type.OFFLINE;
            // modifiedKeys may be null when both sides match and is passed on as is; the cache
            // stays untouched until a choice is made.
            String [] modifiedKeys = getKeysDiffForJsons(jsonLocal,mCurrentConflictState.saveGameJson);
            for (Listener listener : mListeners) {
                listener.onStoreChangeReasonKey(modifiedKeys, CDPReason.SERVER_CHANGE.ordinal());
            }
        }
        else {
            setJsonAndNotifyIfDifferent(mCurrentConflictState.saveGameJson);
        }
    }

    /**
     * The comparison must run before setJson; after it the old and new objects would be the same,
     * and no keys would be reported.
     */
    private void setJsonAndNotifyIfDifferent(JSONObject json)
    {
        JSONObject oldJson = mSyncedMap.getJsonObject();
        compareJsonsAndNotify(oldJson, json);
        mSyncedMap.setJson(json);
    }

    /**
     * Reopens the snapshot named by the metadata, resolves conflictId with the data just opened,
     * then handles the outcome the same way as resolveConflictWithoutOpening. If the reopen fails,
     * getResult throws and the returned task fails with that error.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveSnapshotConflict(final int requestCode, final String conflictId, SnapshotMetadata snapshotMetadata) {
        Log.i( TAG,"Resolving conflict  conflictid = "+conflictId );
        return waitForClosedAndOpen(snapshotMetadata).continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                SnapshotsClient.DataOrConflict<Snapshot> snapshotResult = task.getResult();
                return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflictId,
                        snapshotResult.getData())
                        .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                            @Override
                            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                if (!task.isSuccessful()) {
                                    handleException(task.getException(), "There was a problem opening a file for resolving the conflict!");
                                    return;
                                }
                                // A further conflict returns null here and goes back to the
                                // listeners or is resolved with the stored choice.
                                final Snapshot snapshot = processOpenDataOrConflict(requestCode, task.getResult());
                                if (snapshot != null) {
                                    // Clearing the flag stops later conflicts from reusing the
                                    // stored choice.
                                    mIsResolvingOnlineConflict = false;
                                    Log.d(TAG,"resolved snapshot conflict - snapshot is "+ snapshot + "\ncontent: "+snapshotToJson(snapshot));
                                    // writeSnapshot uploads the current cache, so for a remote
                                    // choice the cache must already hold the remote data.
                                    writeSnapshot(snapshot)
                                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                @Override
                                                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                    if( task.isSuccessful()){
                                                        Log.i( TAG,"Snaptshot saved after confclit!" );
                                                        // The intent carries metadata but no conflict id, so
                                                        // onActivityResult then does a plain load or save of
                                                        // the resolved snapshot.
                                                        Intent returnToAppIntent = new Intent("");
                                                        returnToAppIntent.putExtra(SNAPSHOT_METADATA, snapshot.getMetadata().freeze());
                                                        onActivityResult(requestCode, Activity.RESULT_OK, returnToAppIntent);
                                                    }
                                                    else {
                                                        handleException(task.getException(), "Write snapshot error");                                                    }
                                                }
                                            });
                                }
                            }
                        });
            }
        });

    }

    /**
     * Resolves conflictId with the given snapshot, which is one side of the stored conflict. If
     * the result is again a conflict, processOpenDataOrConflict returns null and nothing is
     * written. Otherwise the cache is written into the resolved snapshot and committed, and the
     * result is replayed through onActivityResult with the original request code.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflictWithoutOpening (final int requestCode, final String conflictId, Snapshot resolution) {

        Log.i( TAG,"Resolving conflict  conflictid = "+conflictId +"resolve with snapshot:"+resolution + " \ncontent: "+snapshotToJson(resolution));
        return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflictId, resolution)
                        .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                            @Override
                            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                if (!task.isSuccessful()) {
                                    handleException(task.getException(), "There was a problem opening a file for resolving the conflict!");
                                    return;
                                }
                                final Snapshot snapshot = processOpenDataOrConflict(requestCode, task.getResult());
                                if (snapshot != null) {
                                    mIsResolvingOnlineConflict = false;
                                    Log.d(TAG,"resolved snapshot conflict - snapshot is "+ snapshot + "\ncontent: "+snapshotToJson(snapshot).toString());
                                    writeSnapshot(snapshot)
                                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                @Override
                                                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                    if( task.isSuccessful()){
                                                        Log.i( TAG,"Snaptshot saved after confclit!" );
                                                        Intent returnToAppIntent = new Intent("");
                                                        returnToAppIntent.putExtra(SNAPSHOT_METADATA, snapshot.getMetadata().freeze());
                                                        onActivityResult(requestCode, Activity.RESULT_OK, returnToAppIntent);
                                                    }
                                                    else {
                                                        handleException(task.getException(), "Write snapshot error");                                                    }
                                                }
                                            });
                                }
                            }
                        });
    }


    /**
     * Opens the snapshot and, if there is no conflict, reads it into the cache through
     * readSavedGame, then discards and closes it, since reading leaves nothing to commit. On a
     * conflict, processOpenDataOrConflict has already stored it and notified listeners, so nothing
     * is read. Open failures are only logged, by waitForClosedAndOpen.
     */
    void loadFromSnapshot(SnapshotMetadata snapshotMetadata) {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> taskSync = waitForClosedAndOpen(snapshotMetadata);

        taskSync.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                // Open the saved game using its name.
                Snapshot snapshot = processOpenDataOrConflict(RC_LOAD_SNAPSHOT,result);
                if(snapshot == null)
                {
                    Log.w( TAG,"Conflict was not resolved automatically, waiting for user to resolve." );
                    return;
                }
                else
                {
                    try
                    {
                    readSavedGame(snapshot);
                               Log.i(TAG, "Snapshot loaded.");
                    } catch (IOException e) {
                               Log.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                    }
                           // The discard runs even when reading threw, so the snapshot is closed
                           // either way.
                           SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot).addOnFailureListener(new OnFailureListener() {
                               @Override
                               public void onFailure(@NonNull Exception error) {
                                   handleException(error, "There was a problem discarding the snapshot!");
                               }
                           });
                }
            }
        });
    }

    /**
     * Writes to the local cache first and marks it dirty until a save succeeds. The cloud save only
     * runs when signed in. While dirty, the next server load becomes an offline conflict instead of
     * overwriting this change.
     */
    @Override
    public void setObjectForKey(Object value, String key) {
        try
        {
            // The cache is written before the flag is set; if writeObject throws JSONException,
            // the flag is not set and no save runs.
            mSyncedMap.writeObject(key, value);
            //Mark local data as not yet synced to the cloud
            mLocalStorage.setBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, true);
            if(mSnapshotsClient != null) {
                // mCurrentSnapshot is null before any load, so the save opens mCurrentSaveName
                // instead.
                saveSnapshot(mCurrentSnapshot);
            }
        } catch (JSONException e) { e.printStackTrace();}
    }

    @Nullable
    @Override
    public Object objectForKey(String key) {
        // A missing key, or a cache that is null, gives null.
        if(mSyncedMap != null && mSyncedMap.has(key))
        return mSyncedMap.opt(key);

        return null;
    }

    /**
     * The dirty flag is cleared once the write succeeds. A failed save is only logged; the flag
     * stays, so the next load offers the local data against the server copy.
     */
    void saveSnapshot(SnapshotMetadata snapshotMetadata) {
                               // Opens by metadata or by name; an open failure is logged through
                               // handleException and nothing is written.
                               waitForClosedAndOpen(snapshotMetadata)
                               .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                           @Override
                           public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                               if (!task.isSuccessful()) {
                                   handleException(task.getException(), "There was a problem saving the snapshot!");
                                   return;
                               }
                               SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                               Snapshot snapshot = processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result);

                               // A null snapshot means a conflict is pending; the dirty flag stays
                               // set, and the write happens later once the conflict is resolved
                               // and replayed as a save.
                               if (snapshot == null) {
                                   return;
                               }

                               Log.d( TAG,"Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                               writeSnapshot(snapshot)
                                       .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                           @Override
                                           public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                               if (task.isSuccessful()) {
                                                   // Cleared only here, after a successful commit, so
                                                   // any failed step leaves the edits marked as
                                                   // unsynced.
                                                   mLocalStorage.setBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG,false);
                                                   Log.i( TAG, "Snapshot saved!");
                                               } else {
                                                   Log.i( TAG, "Write snapshot error");
                                               }
                                           }
                                       });
                           }});
    }

    /**
     * Returns the snapshot for a clean open and null for every conflict. A conflict is stored in
     * mCurrentConflictState and is then either resolved automatically when both sides compare
     * equal, resolved with the choice already made in this resolution, or handed to listeners to
     * decide.
     */
    Snapshot processOpenDataOrConflict(int requestCode,SnapshotsClient.DataOrConflict<Snapshot> result) {
        // if there is no conflict, just return the data
        if (!result.isConflict()) {
            return result.getData();
        }

        // there was a conflict
         Log.i( TAG,"Open resulted in a conflict!" );

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot serverSnapshot = conflict.getSnapshot();
        Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();

        boolean automaticSync = false;

        String [] diffKeys;

        // The conflicting snapshot is taken as the local side and the server snapshot as the
        // remote side, and they are stored that way below.
        diffKeys = getKeysDiffForJsons(
                snapshotToJson(conflictingSnapshot) ,
                 snapshotToJson(serverSnapshot));

        // Example: if both sides contain {"level":3}, no keys are reported, so the conflict is
        // resolved with the local copy without asking anyone.
        if(diffKeys == null) //Same JSON
        {
            automaticSync = true;
        }

        // Stored before branching so that onStoreChangeResponse can find the snapshots, id and
        // request code later.
        mCurrentConflictState.conflictType = ConflictState.Type.ONLINE;
        mCurrentConflictState.localSnapshot = conflictingSnapshot;
        mCurrentConflictState.remoteSnapshot = serverSnapshot;
        mCurrentConflictState.conflictId = conflict.getConflictId();
        mCurrentConflictState.requestCode = requestCode;

        if(automaticSync)
        {
             mIsResolvingOnlineConflict = true;
             currentConflictChoice = ConflictResolutionResponse.LOCAL;
        }

        // While a resolution is in progress, a further conflict on the same save is resolved with
        // the choice made rather than asking again. The flag is cleared only once a resolved
        // snapshot is obtained. A conflict that comes before the user answers is asked again.
        if (mIsResolvingOnlineConflict && currentConflictChoice != null) {
            // Resolution is asynchronous; this call returns at once and the method still returns
            // null.
            if(currentConflictChoice == ConflictResolutionResponse.LOCAL)
                resolveConflictWithoutOpening(requestCode, conflict.getConflictId()  , conflictingSnapshot);
            else
            {
                resolveConflictWithoutOpening(requestCode, conflict.getConflictId() , serverSnapshot);
            }
        } else {
            // The flag is set before listeners are notified; the choice of an earlier conflict is
            // dropped, so only the user's answer to this one resolves it.
            mIsResolvingOnlineConflict = true;
            currentConflictChoice = null;

            mCurrentConflictState.conflictType = ConflictState.Type.ONLINE;

            // Listeners reply through onStoreChangeResponse with LOCAL, REMOTE or INTERNAL_TTP.
            for (Listener listener : mListeners) {
                listener.onStoreChangeReasonKey(diffKeys,CDPReason.SERVER_CHANGE.ordinal());
            }
        }
        return null;
    }


    /**
     * Records the choice so that repeat conflicts during this resolution reuse it, then resolves
     * with the selected snapshot. For REMOTE, the remote contents are first copied into the cache
     * and listeners hear the changed keys, because the later write uploads the cache; for LOCAL,
     * the cache already holds the local data.
     */
    private void chooseResolutionForOnlineConflict(int  requestCode, String conflictId,Snapshot selectedSnapshot, CrossDevicePersistency.ConflictResolutionResponse choice)
    {
        Log.v(TAG,"user chose: "  + choice.toString());
        currentConflictChoice = choice ;

        if(currentConflictChoice == CrossDevicePersistency.ConflictResolutionResponse.REMOTE )
        {
            writeResolvedSnapshotToLocalCache(selectedSnapshot);
        }
        resolveConflictWithoutOpening(requestCode, conflictId ,selectedSnapshot);

        // Reset right after the asynchronous resolution starts, not when it finishes.
        mCurrentConflictState.conflictType =  ConflictState.Type.NONE;
    }


    /**
     * The dialog cannot be dismissed by the back key or by tapping outside it, so the user must
     * pick: the positive button keeps the local snapshot and the negative button takes the remote
     * one.
     */
    private void showDialog(final Snapshot localSnapshot,final Snapshot remoteSnapshot, final String conflictId, final int requestCode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mConflictMessage)
            .setTitle(mConflictTitle)
            .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    chooseResolutionForOnlineConflict(requestCode,conflictId,localSnapshot,CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
                }
            })
            .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    chooseResolutionForOnlineConflict(requestCode,conflictId,remoteSnapshot,CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
                }
            });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Compares the listener's reply with the enum names LOCAL and REMOTE, or with INTERNAL_TTP to
     * show the built-in dialog instead; any other string is ignored. The offline or online path is
     * chosen from the stored conflict type, and any type other than OFFLINE uses the stored online
     * conflict fields.
     */
    @Override
    public void onStoreChangeResponse(String  resolution) {
        Log.v(TAG,"onStoreChangeResponse: resolution"+resolution);

        if(resolution.equals(CrossDevicePersistency.ConflictResolutionResponse.REMOTE.name()))
        {
            Log.v(TAG,"onStoreChangeResponse: remote.");

            if (mCurrentConflictState.conflictType == ConflictState.Type.OFFLINE) {
                chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
            } else {
                chooseResolutionForOnlineConflict(mCurrentConflictState.requestCode, mCurrentConflictState.conflictId,
                    mCurrentConflictState.remoteSnapshot, CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
            }
        }
        else
        if(resolution.equals(CrossDevicePersistency.ConflictResolutionResponse.LOCAL.name()))
        {
            Log.v(TAG,"onStoreChangeResponse: local.");

            if (mCurrentConflictState.conflictType == ConflictState.Type.OFFLINE) {
                chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
            } else {
                chooseResolutionForOnlineConflict(mCurrentConflictState.requestCode, mCurrentConflictState.conflictId,
                    mCurrentConflictState.localSnapshot, CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
            }
        }
        else
        if(resolution.equals("INTERNAL_TTP")) {
            if (mCurrentConflictState.conflictType == ConflictState.Type.OFFLINE) {
                showDialogForOfflineConflict(mCurrentConflictState.saveGameJson);
            } else {
                selectSnapshotItem(mCurrentConflictState.requestCode, mCurrentConflictState.localSnapshot,
                    mCurrentConflictState.remoteSnapshot, mCurrentConflictState.conflictId);
            }
        }
    }

    /**
     * Same non-cancellable dialog as for online conflicts, but both buttons feed
     * chooseForOfflineConflict, which works from the stored conflict state.
     */
    private void showDialogForOfflineConflict(final JSONObject saveGameJson)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(mConflictMessage)
            .setTitle(mConflictTitle)
            .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.LOCAL);

            }
        }).setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {


        public void onClick(DialogInterface dialog, int id) {
                chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
        }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * LOCAL uploads the dirty cache over the server copy, and the dirty flag is cleared only if
     * that save succeeds. REMOTE replaces the cache with the server JSON held from the load,
     * notifies the changed keys and clears the flag at once, dropping the local edits. Both
     * choices end the offline conflict.
     */
    private void chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse choice)
    {
        if( choice == CrossDevicePersistency.ConflictResolutionResponse.LOCAL) {
            Log.v(TAG,"User chose local.(offline data)");
            saveSnapshot(mCurrentSnapshot);
        }
        else {
            Log.v(TAG,"User chose remote.(server data)");
            setJsonAndNotifyIfDifferent(mCurrentConflictState.saveGameJson);
            mLocalStorage.setBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, false);
        }
        mCurrentConflictState.conflictType = ConflictState.Type.NONE;
    }

    /**
     * A read failure is swallowed and gives an empty object, so unreadable contents compare as an
     * empty store.
     */
    @NonNull
    private JSONObject snapshotToJson(@NonNull Snapshot snapshot) {
        try {
            return convertByteSnapshotJSON(snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
        }
        return new JSONObject();
    }

    private void writeResolvedSnapshotToLocalCache(Snapshot selectedSnapshot)
    {
        setJsonAndNotifyIfDifferent(snapshotToJson(selectedSnapshot));
    }

    /**
     * Logs the contents of both sides, then shows the choice dialog.
     */
    private void selectSnapshotItem( int requestCode, Snapshot localSnapShot, Snapshot remoteSnapshot, String conflictId ) {

        Log.d( TAG, "Starting activity to select snapshot");

        logJsons( snapshotToJson(localSnapShot), snapshotToJson( remoteSnapshot ) );
        showDialog(localSnapShot, remoteSnapshot, conflictId, requestCode);
    }

    /**
     * Builds one line for both the log and the breadcrumbs; a null exception leaves just the
     * details. Example: details Write snapshot error with an ApiException of status 4 gives
     * Exception message: Write snapshot error exception:<message> status-code4.
     */
    private void handleException(Exception exception, String details) {
        String message = "Exception message: " + details;
        if( exception != null) {
            message += " exception:" + exception.getMessage();
            if (exception instanceof ApiException) {
                message += " status-code" +((ApiException)exception).getStatusCode();
            }
        }
        Log.d( TAG, message);
        TTPBreadCrumbs.writeBreadCrumb( message);
    }

    /**
     * Takes the snapshot name from the metadata when it has one, else mCurrentSaveName, waits
     * until SnapshotCoordinator reports that name closed, then opens it. continueWithTask runs
     * whether or not the wait succeeded, so a failed wait is logged and the open is still
     * attempted. Open failures are logged and still fail the returned task.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final SnapshotMetadata snapshotMetadata ) {
        final boolean useMetadata = snapshotMetadata != null && snapshotMetadata.getUniqueName() != null ;
        if (useMetadata) {
            // This savedGame is an existing one, so we'll try to load it.
            Log.i( TAG, "Opening snapshot using metadata: " + snapshotMetadata);
        } else {
            // Otherwise, we'll try to open an existing savedGame with the default filename
            Log.i( TAG, "Opening snapshot using currentSaveName: " + mCurrentSaveName);
        }
        // Example: null or nameless metadata before any load gives snapshotTemp.
        final String filename =  useMetadata ? snapshotMetadata.getUniqueName() : mCurrentSaveName;
        // Create the snapshot if it does not exist yet.
        final boolean createIfNotFound = true;
        // Wait for the snapshot to be closed before opening it
        return SnapshotCoordinator.getInstance().waitForClosed(filename).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, "There was a problem waiting for the file to close!");
            }
        }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                Task<SnapshotsClient.DataOrConflict<Snapshot>> taskSync =
                        useMetadata
                                ? SnapshotCoordinator.getInstance().open(mSnapshotsClient, snapshotMetadata)
                                : SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, createIfNotFound);
                return taskSync.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e, useMetadata ? "error opening metadata" : "error opening filename");
                    }
                });
        }
        });
    }

    /**
     * Replaces the snapshot's contents with the whole cache as text bytes in the default charset,
     * and commits them through SnapshotCoordinator with a description holding the current time.
     */
    private Task<SnapshotMetadata> writeSnapshot( Snapshot snapshot) {
        // Set the data payload for the snapshot.
        snapshot.getSnapshotContents().writeBytes( mSyncedMap.toString().getBytes());
        // Create the change operation.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
        // Commit the operation.
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);
    }

    /**
     * Delegates to the sign-in service; the outcome reaches this class through the listener
     * methods below, since the constructor registered this instance.
     */
    @Override
    public void signIn() {
        mTTPGoogleSignInService.signIn(false);
    }

    @Override
    public void signOut() {
        mTTPGoogleSignInService.signOut();
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
    }

    /**
     * The snapshots client exists only while signed in. Otherwise setObjectForKey marks data as
     * dirty instead of saving.
     */
    @Override
    public void onSignInSuccess(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onSignInSuccess");

        // Every snapshot call uses this client, so cloud loads and saves can only run after this
        // point.
        mSnapshotsClient = Games.getSnapshotsClient(mActivity , googleSignInAccount);

        if( mSnapshotsClient == null )
        {
            Log.d( TAG,"onSignInSuccess: snapshot client is null" );
        }
        else
        {
            Log.d( TAG,"onSignInSuccess: snapshot client is NOT null" );
        }

        this.onConnected(googleSignInAccount);

        // Loading right after sign-in lets server data or an offline conflict surface before the
        // next save.
        loadDefaultSnapshot();
    }

    /**
     * Lists the player's snapshots and loads only the first one; later entries are only logged.
     * With no snapshots nothing is loaded and mCurrentSaveName keeps its default, so the next save
     * creates that snapshot. The buffer is released after the loop, and a failed listing has no
     * handler here.
     */
    private void loadDefaultSnapshot(){
        Task<AnnotatedData<SnapshotMetadataBuffer>> taskLoad = SnapshotCoordinator.getInstance().load(mSnapshotsClient, false);

        taskLoad.addOnSuccessListener(new OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>>() {
            @Override
            public void onSuccess(AnnotatedData<SnapshotMetadataBuffer> snapshotMetadataBufferAnnotatedData) {
                SnapshotMetadataBuffer snapshotMetadataBuffer = snapshotMetadataBufferAnnotatedData.get();

                boolean processedSnapshot = false;

                for (SnapshotMetadata snapshotMetadata : snapshotMetadataBuffer) {
                    if (processedSnapshot == false) {
                        processedSnapshot = true;
                        String snapshotName = snapshotMetadata.getUniqueName();
                        Log.d(TAG, "Snapshot name :" + snapshotName);
                        TTPCrossDevicePersistencyImpl.this.loadFromSnapshot(snapshotMetadata);
                    } else {
                        // more than one snapshot was loaded. we should handle the choice between snapshots here somehow.
                        String snapshotName = snapshotMetadata.getUniqueName();

                        Log.d(TAG, "More than one snapshot!!! " + snapshotName);
                    }
                }
                snapshotMetadataBuffer.release();
            }
        });

    }

    /**
     * Only logs; mSnapshotsClient keeps whatever value it had.
     */
    @Override
    public void onSignInFail() {
        Log.d(TAG, "onSignInFail");
    }

    @Override
    public void onSignOut() {
        Log.d(TAG, "onSignOut");
        // Signed out, edits stay dirty on the device until the next sign-in loads and offers them.
        mSnapshotsClient = null;
    }

    @Override
    public String getServiceVersion() {
        return null;
    }
}
