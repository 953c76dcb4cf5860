// Stand-in for Play Games' SnapshotMetadataBuffer (com.google.android.gms.games.snapshot): the listed saved games.
package com.google.android.gms.games.snapshot;

import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
    private final List<SnapshotMetadata> mList;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> list) {
        mList = list;
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return mList.iterator();
    }

    /** The listing is let go; the buffer is empty from then on. */
    public void release() {
        mList.clear();
    }
}
