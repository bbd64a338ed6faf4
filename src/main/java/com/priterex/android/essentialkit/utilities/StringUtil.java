package com.priterex.android.essentialkit.utilities;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtil
{
    /**
     * Maps each byte value 0-255 to one char and back, so bytes kept in a string survive.
     */
    public static final Charset CHAR_SET = StandardCharsets.ISO_8859_1;

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
}
