// Stand-in for a Play Games saved game (the server is not rebuilt): its name, contents and played
// time, and the stored version it was opened at.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
    public final String name;
    public int version;
    private final SnapshotContents contents = new SnapshotContents();
    private final SnapshotMetadata metadata;

    public Snapshot(String name, byte[] data, long playedTime, int version)
    {
        this.name = name;
        this.version = version;
        contents.writeBytes(data);
        metadata = new SnapshotMetadata(playedTime);
    }

    public Snapshot copy()
    {
        return new Snapshot(name, contents.readFully(), metadata.getPlayedTime(), version);
    }

    public SnapshotContents getSnapshotContents()
    {
        return contents;
    }

    public SnapshotMetadata getMetadata()
    {
        return metadata;
    }
}
