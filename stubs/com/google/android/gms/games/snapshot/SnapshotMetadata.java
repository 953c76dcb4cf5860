// Stand-in for Play Games' SnapshotMetadata (com.google.android.gms.games.snapshot): names a saved game; can travel in an Intent.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
    private final String mUniqueName;

    public SnapshotMetadata(String uniqueName) {
        mUniqueName = uniqueName;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    /** A copy that stays valid after the snapshot is closed. */
    public SnapshotMetadata freeze() {
        return new SnapshotMetadata(mUniqueName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the unique name is parcelled in this stub; Play Games also parcels the title,
        // description and more.
        dest.writeString(mUniqueName);
    }
}
