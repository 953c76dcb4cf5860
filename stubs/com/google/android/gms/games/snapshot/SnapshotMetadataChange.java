// Stand-in for Play Games' SnapshotMetadataChange (com.google.android.gms.games.snapshot): what a commit changes in the metadata.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String mDescription;

    private SnapshotMetadataChange(String description) {
        mDescription = description;
    }

    /**
     * Only a description can be set here; Play Games' builder also sets played time, progress and
     * cover image.
     */
    public static final class Builder {
        private String mDescription;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
