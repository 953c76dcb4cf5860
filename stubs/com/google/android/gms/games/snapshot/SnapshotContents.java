// Stand-in for Play Games' SnapshotContents (com.google.android.gms.games.snapshot): the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] mBytes;

    public SnapshotContents(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        mBytes = content.clone();
        return true;
    }
}
