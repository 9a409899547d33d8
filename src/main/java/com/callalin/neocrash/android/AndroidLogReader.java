/*
 * Captures recent logcat output for the current process by running the logcat command and keeping
 * only lines that contain the process ID. ClearLogs empties the log buffer through the same
 * command.
 */
package com.callalin.neocrash.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

public final class AndroidLogReader {
    private static final String TAG = AndroidLogReader.class.getCanonicalName();
    /**
     * Read once when the class is initialized, so later changes to NeoCrashPlugin.ProcessId are
     * not seen.
     */
    private static final String ProcessIdString = Integer.toString(NeoCrashPlugin.ProcessId);

    public static void ClearLogs() {
        try {
            // Starts the command without waiting for it to finish.
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            Log.e(TAG, "ClearLogs Failed", e);
        }
    }

    public static StringBuilder GetLogs() {
        int maxLines = 200;
        LinkedList<String> recentLines = new LinkedList<String>();

        Process p = null;
        try {
            // Requests only the last 256 lines. The threadtime format prints the PID on each line,
            // and the filter below matches those digits anywhere in the line.
            p = Runtime.getRuntime().exec("logcat -v threadtime -t 256");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String log;
            while ((log = bufferedReader.readLine()) != null) {
                // 현재 프로세스 아이디만 붙잡는다.
                if (!log.contains(ProcessIdString)) {
                    continue;
                }

                // 만약 최대 줄 갯수를 초과시, 오래된 순부터 지운다.
                if (maxLines <= recentLines.size()) {
                    recentLines.removeFirst();
                }

                recentLines.add(log);
            }
        } catch (IOException e) {
            Log.e(TAG, "GetLogs failed", e);
            return null;
        } finally {
            // Ends logcat and closes its streams, the reader's included.
            if (p != null) {
                p.destroy();
            }
        }

        // Returns null rather than an empty builder when no line matched; a failed read also
        // returns null above.
        if (recentLines.size() <= 0) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (String line : recentLines) {
            stringBuilder.append(line);
            stringBuilder.append(System.lineSeparator());
        }

        return stringBuilder;
    }
}
