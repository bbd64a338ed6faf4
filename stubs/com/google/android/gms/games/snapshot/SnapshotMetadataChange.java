// Stand-in for a change to a Play Games saved game's metadata (the server is not rebuilt).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
    private final long playedTimeMillis;

    private SnapshotMetadataChange(long playedTimeMillis)
    {
        this.playedTimeMillis = playedTimeMillis;
    }

    public long getPlayedTimeMillis()
    {
        return playedTimeMillis;
    }

    public static class Builder
    {
        private long playedTimeMillis;

        public Builder setPlayedTimeMillis(long playedTimeMillis)
        {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(playedTimeMillis);
        }
    }
}
