// Stand-in for a Play Games saved game's metadata (the server is not rebuilt): its played time.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata
{
    private final long playedTime;

    SnapshotMetadata(long playedTime)
    {
        this.playedTime = playedTime;
    }

    public long getPlayedTime()
    {
        return playedTime;
    }
}
