/*
 * Checks Logger's two paths through ShadowLog: Log splits text into pieces of at most 4000
 * characters, and Error writes at error level with the exception's message in the text.
 */
package com.privavo.android.app;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoggerTest extends AppTest {

    @Test
    public void longTextIsLoggedInSlicesOf4000() {
        Logger.Log("SLICES", "a".repeat(9000));
        Logger.Log("EXACT", "b".repeat(8000));

        // 9000 characters give 4000, 4000 and 1000; exactly 8000 give two full pieces with no
        // empty third.
        assertEquals(List.of(4000, 4000, 1000), lengths("SLICES"));
        assertEquals(List.of(4000, 4000), lengths("EXACT"));
    }

    @Test
    public void errorsAreLoggedAsErrors() {
        Logger.Error("ERR", new IllegalStateException("broken"));

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("ERR").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.contains("broken"));
    }

    private static List<Integer> lengths(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg.length()).toList();
    }
}
