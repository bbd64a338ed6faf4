package com.priterex.android.essentialkit.common;

/**
 * A byte array as handed between the engine and the plug-in.
 */
public class ByteBuffer
{
    private final byte[] bytes;

    public ByteBuffer(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
