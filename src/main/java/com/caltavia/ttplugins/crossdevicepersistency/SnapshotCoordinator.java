/*
 * Tracks open snapshot files in one map guarded by the instance lock. Opening a file marks it.
 * commitAndClose and discardAndClose release it when their task completes, and a failed open or a
 * failed conflict resolution releases it too. A release hands the file to the oldest waiter, so
 * waiters take turns and do not all wake at once. load passes straight through.
 */
package com.caltavia.ttplugins.crossdevicepersistency;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one way to the snapshots client: it records which snapshot files are open, from the open (a
 * conflict keeps the file open while it is resolved) to the commit or discard, so a caller can wait
 * until a file is closed before opening it again.
 */
class SnapshotCoordinator {
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();
    /** Per open file, the callers waiting for it to close. */
    private final Map<String, List<TaskCompletionSource<Result>>> mOpen = new HashMap<>();

    static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /** Completes when the file is closed: at once if it is not open. */
    synchronized Task<Result> waitForClosed(String filename) {
        List<TaskCompletionSource<Result>> waiting = mOpen.get(filename);
        // Tasks.forResult returns a task that has already completed, so a caller for a closed file
        // goes on at once without queueing.
        if (waiting == null) return Tasks.forResult(null);
        TaskCompletionSource<Result> closed = new TaskCompletionSource<>();
        waiting.add(closed);
        return closed.getTask();
    }

    Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        // The file is marked before the client call, so a waitForClosed made while the open is
        // still running already waits.
        opened(metadata.getUniqueName());
        // Only a failure releases the file here. A successful open, even one that returns a
        // conflict, keeps the file marked until a commit, a discard or a failed resolution.
        return closeOnFailure(metadata.getUniqueName(), client.open(metadata));
    }

    Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename, boolean createIfNotFound) {
        opened(filename);
        return closeOnFailure(filename, client.open(filename, createIfNotFound));
    }

    /** The file stays open from the open that met the conflict. */
    Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot) {
        return closeOnFailure(snapshot.getMetadata().getUniqueName(), client.resolveConflict(conflictId, snapshot));
    }

    Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        String filename = snapshot.getMetadata().getUniqueName();
        // The completion listener runs whether the discard succeeded or failed, so a failed close
        // still releases the next waiter.
        return client.discardAndClose(snapshot).addOnCompleteListener(task -> closed(filename));
    }

    Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String filename = snapshot.getMetadata().getUniqueName();
        return client.commitAndClose(snapshot, change).addOnCompleteListener(task -> closed(filename));
    }

    Task<AnnotatedData<SnapshotMetadataBuffer>> load(SnapshotsClient client, boolean forceReload) {
        return client.load(forceReload);
    }

    private synchronized void opened(String filename) {
        // putIfAbsent keeps any existing waiter list, so a released waiter that reopens the file
        // does not drop the callers still queued.
        mOpen.putIfAbsent(filename, new ArrayList<>());
    }

    private <T> Task<T> closeOnFailure(String filename, Task<T> task) {
        return task.addOnFailureListener(e -> closed(filename));
    }

    /** The first caller waiting for the file opens it next; the others wait on for its close. */
    private void closed(String filename) {
        TaskCompletionSource<Result> next;
        synchronized (this) {
            List<TaskCompletionSource<Result>> waiting = mOpen.get(filename);
            // A close for a file that was never marked, or was already released, does nothing.
            if (waiting == null) return;
            if (waiting.isEmpty()) {
                // With no one waiting, the file is truly closed and its entry is removed.
                mOpen.remove(filename);
                return;
            }
            // The entry stays in the map, so the file still counts as open for the waiter now
            // released. For example, A opens f while B and C wait; when A commits, B is released;
            // when B commits, C is released; when C commits, the list is empty and f is removed.
            next = waiting.remove(0);
        }
        // The result is set after leaving the synchronized block, so no listener on the waiter's
        // task can run while this object's lock is held.
        next.setResult(null);
    }
}
