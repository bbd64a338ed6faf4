// Stand-in for a Play Games saved game's contents (the server is not rebuilt).
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
    private byte[] bytes;

    public boolean writeBytes(byte[] content)
    {
        bytes = content.clone();
        return true;
    }

    public byte[] readFully()
    {
        return bytes.clone();
    }
}
