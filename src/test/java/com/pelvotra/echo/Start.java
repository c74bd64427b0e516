/*
 * Entries are separated by semicolons, and each is split on its first two spaces into channel,
 * method and the rest. An argument may therefore hold spaces but never a semicolon. Each call
 * waits for its reply before the next one starts.
 */
package com.pelvotra.echo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, run only when asked:
 * mvn -B -q test -Dtest=Start -Dcalls="unlasting/system getStatuses;unlasting/updates getDownloadStatus"
 * Launches MainActivity, prints what Android sent to Dart, then plays Dart for each call
 * (channel, method, optional argument: true/false, k=v,... as a Map, else a String).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (List<Object> sent : activity.messenger.sent) {
            System.out.println("sent to Dart: " + sent);
        }
        // With no property, the empty default splits into one blank entry, which the length check
        // skips.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split(" ", 3);
            // Entries with fewer than two parts are skipped without output.
            if (parts.length >= 2) {
                Object argument = parts.length == 3 ? argument(parts[2]) : null;
                // await bounds each call at ten seconds; an unanswered call prints "no reply".
                System.out.println(call.trim() + " -> " + Dart.call(activity, parts[0], parts[1], argument).await());
            }
        }
    }

    /** Whole numbers in a Map are Longs. */
    static Object argument(String text) {
        // Only exact true and false become Booleans.
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        // Text without = stays a String, even if it looks numeric: "42" stays "42".
        if (!text.contains("=")) {
            return text;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (String entry : text.split(",")) {
            // Splits on the first = only, so "a=b=c" maps a to "b=c". An entry with no =, as in
            // "k=v,x", makes pair[1] throw ArrayIndexOutOfBoundsException.
            String[] pair = entry.split("=", 2);
            // build=6 becomes Long 6, the type UpdateChannelTest's request maps use; "-5" also
            // parses, while "6.0" stays a String.
            map.put(pair[0], pair[1].matches("-?\\d+") ? (Object) Long.valueOf(pair[1]) : pair[1]);
        }
        return map;
    }
}
