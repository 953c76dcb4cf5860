// Stand-in for Play Games' SnapshotsClient (com.google.android.gms.games): a player's saved games, kept per name
// for the process (the "server", STORED, key "player/name"). open hands out a copy, commitAndClose stores it. A copy
// committed after the stored one changed since it was opened (another device wrote it, see write) stays on this
// device, and the next open of that name returns the conflict (server copy against this device's copy) until
// resolveConflict picks one. Tasks complete on the main looper, as Play services' do.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SnapshotsClient {
    /** The stored copies, per "player/name". */
    public static final Map<String, byte[]> STORED = new ConcurrentSkipListMap<>();
    /** This device's copies committed over a changed stored copy, per "player/name" (also the conflict id). */
    public static final Map<String, Snapshot> CONFLICTING = new ConcurrentSkipListMap<>();
    private final String mPlayer;
    /** Each open snapshot and the stored copy it was opened from. */
    private final Map<Snapshot, byte[]> mOpened = new HashMap<>();

    SnapshotsClient(String player) {
        mPlayer = player;
    }

    /** Another device stores the player's saved game (null: deletes it). */
    public static void write(String player, String name, String contents) {
        if (contents == null) STORED.remove(player + "/" + name);
        else STORED.put(player + "/" + name, contents.getBytes());
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    public synchronized Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        String key = mPlayer + "/" + name;
        if (createIfNotFound) STORED.putIfAbsent(key, new byte[0]);
        if (!STORED.containsKey(key)) return later(null, new FileNotFoundException(key));
        Snapshot mine = CONFLICTING.get(key);
        return later(mine == null ? new DataOrConflict<>(opened(name), null)
                : new DataOrConflict<>(null, new SnapshotConflict(key, opened(name), mine)), null);
    }

    /** The chosen copy becomes the stored one and is opened again; a stale conflict id fails. */
    public synchronized Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        if (CONFLICTING.remove(conflictId) == null) return later(null, new IllegalStateException("no conflict " + conflictId));
        STORED.put(conflictId, bytes(snapshot));
        return later(new DataOrConflict<>(opened(snapshot.getMetadata().getUniqueName()), null), null);
    }

    public synchronized Task<Void> discardAndClose(Snapshot snapshot) {
        mOpened.remove(snapshot);
        return later(null, null);
    }

    /**
     * The change is ignored, so no description, played time or cover image is recorded; Play Games
     * applies it to the snapshot's metadata.
     */
    public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        byte[] openedFrom = mOpened.remove(snapshot);
        if (openedFrom == null) return later(null, new IllegalStateException("snapshot not open"));
        String key = mPlayer + "/" + snapshot.getMetadata().getUniqueName();
        if (STORED.get(key) == openedFrom) STORED.put(key, bytes(snapshot));
        else CONFLICTING.put(key, snapshot);
        return later(snapshot.getMetadata().freeze(), null);
    }

    /**
     * forceReload is ignored and the list always comes straight from STORED; in Play Games it
     * skips the local cache and fetches from the server.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        List<SnapshotMetadata> list = new ArrayList<>();
        for (String key : STORED.keySet())
            if (key.startsWith(mPlayer + "/")) list.add(new SnapshotMetadata(key.substring(mPlayer.length() + 1)));
        return later(new AnnotatedData<>(new SnapshotMetadataBuffer(list)), null);
    }

    private Snapshot opened(String name) {
        byte[] stored = STORED.get(mPlayer + "/" + name);
        Snapshot snapshot = new Snapshot(new SnapshotMetadata(name), new SnapshotContents(stored));
        mOpened.put(snapshot, stored);
        return snapshot;
    }

    private static byte[] bytes(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Task<T> later(T result, Exception e) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (e == null) task.setResult(result);
            else task.setException(e);
        });
        return task;
    }

    public static class DataOrConflict<T> {
        private final T mData;
        private final SnapshotConflict mConflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            mData = data;
            mConflict = conflict;
        }

        public boolean isConflict() {
            return mConflict != null;
        }

        /** The opened data; there is none on a conflict. */
        public T getData() {
            if (mConflict != null) throw new IllegalStateException("open met a conflict");
            return mData;
        }

        public SnapshotConflict getConflict() {
            return mConflict;
        }
    }

    public static class SnapshotConflict {
        private final String mConflictId;
        private final Snapshot mServer, mConflicting;

        SnapshotConflict(String conflictId, Snapshot server, Snapshot conflicting) {
            mConflictId = conflictId;
            mServer = server;
            mConflicting = conflicting;
        }

        public String getConflictId() {
            return mConflictId;
        }

        /** The stored copy. */
        public Snapshot getSnapshot() {
            return mServer;
        }

        /** This device's copy. */
        public Snapshot getConflictingSnapshot() {
            return mConflicting;
        }
    }
}
