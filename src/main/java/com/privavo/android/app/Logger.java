/*
 * Writes debug and error messages to the Android log under a default or caller-given tag. Debug
 * text goes through SplitLongMessage, and each slice is logged as its own entry with the same tag.
 * Errors are formatted into one string of cause, message and stack trace, then logged in a single
 * call without splitting.
 */
package com.privavo.android.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Logger
{
    final private static String TAG = "FAL";

    public static void Log(String data)
    {
        Log(TAG, data);
    }

    public static void Log(String tag, String data)
    {
        for (String slice : SplitLongMessage(data))
        {
            android.util.Log.d(tag, slice);
        }
    }

    public static void Error(Exception data)
    {
        Error(TAG, data);
    }

    public static void Error(String tag, Exception data)
    {
        android.util.Log.e(tag, FormatException(data));
    }

    private static String FormatException(Exception e)
    {
        // A null exception still produces an error entry, with empty text.
        if (e == null)
        {
            return "";
        }

        // A null cause or message prints as "null". The stack trace array becomes one bracketed,
        // comma-separated line.
        return String.format(
                        "%s\n%s\n%s",
                        e.getCause(),
                        e.getMessage(),
                        Arrays.toString(e.getStackTrace()));
    }

    /**
     * Cuts text into slices of at most 4000 characters. For example, 9000 characters give slices
     * of 4000, 4000 and 1000, and exactly 8000 give two slices of 4000.
     */
    private static List<String> SplitLongMessage(String data)
    {
        final int maxAndroidLogLength = 4000;

        // Null data throws NullPointerException here, so nothing is logged.
        StringBuilder sb = new StringBuilder(data);
        List<String> splittedList = new ArrayList<String>();

        if (sb.length() > maxAndroidLogLength)
        {
            // newSlices is the index of the last slice. For 8001 characters, (8001 - 1) / 4000 =
            // 2, giving slices 0, 1 and 2 with lengths 4000, 4000 and 1.
            int newSlices = (sb.length() - 1) / maxAndroidLogLength;
            for (int i = 0; i <= newSlices; i++)
            {
                int limit = (i + 1) * maxAndroidLogLength;

                // The last slice takes whatever remains from its start.
                if (limit >= sb.length())
                {
                    splittedList.add(sb.substring(i * maxAndroidLogLength));
                }
                else
                {
                    splittedList.add(sb.substring(i * maxAndroidLogLength, limit));
                }
            }
        }
        else
        {
            // An empty string still yields one empty slice, so one entry is logged.
            splittedList.add(sb.toString());
        }

        return splittedList;
    }
}
