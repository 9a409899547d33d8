package com.callalin.mdnf;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

public final class AndroidLogReader
{
    private static final String TAG = AndroidLogReader.class.getName();
    /**
     * Computed once when the class loads, so NeoCrashPlugin.ProcessId must already hold the
     * process id before this class is first used.
     */
    private static final String ProcessIdString = Integer.toString(NeoCrashPlugin.ProcessId);

    /**
     * logcat 로그를 초기화 합니다.
     */
    public static void ClearLogs()
    {
        try
        {
            // The command runs asynchronously. This does not wait for it or check its exit status.
            Runtime.getRuntime().exec("logcat -c");
        }
        catch (IOException e)
        {
            Log.e(TAG, "ClearLogs Failed", e);
        }
    }

    /**
     * logcat 에서 현재 프로세스의 로그를 최대 200 줄까지 읽어 하나의 문자열로 묶어 리턴합니다.
     *
     * @return StringBuilder 읽어들인 로그 데이터 문자열, 읽은 로그가 없으면 null
     */
    public static StringBuilder GetLogs()
    {
        // 킷캣 부터 지원한다.
        if (DNFMainActivity.BuildVersion < Build.VERSION_CODES.KITKAT)
        {
            return null;
        }

        // 우선 로그를 읽어들인다.
        LinkedList<String> CurrentLogs = new LinkedList<>();
        Process CurrentLogToBeRead = null;
        try
        {
            // Reads the last 256 buffer lines from all processes. The filter below keeps at most
            // 200 of them.
            String ExecCommand = "logcat -v threadtime -t 256";
            CurrentLogToBeRead = Runtime.getRuntime().exec(ExecCommand);
            BufferedReader logReader = new BufferedReader(new InputStreamReader(CurrentLogToBeRead.getInputStream()));

            // 한 줄씩 읽어 들인다.
            String ReadLine;
            // The pid check is a plain substring match, so any line that contains those digits
            // anywhere is kept.
            while ((ReadLine = logReader.readLine()) != null)
            {
                // 현재 Pid 와 관계없으면 무시한다.
                if (!ReadLine.contains(ProcessIdString))
                {
                    continue;
                }

                // 읽어들인 로그 중 맨 뒤에 200 개만 추린다.
                if (200 <= CurrentLogs.size())
                {
                    // Dropping the oldest entry first keeps the newest 200 lines in their original
                    // order.
                    CurrentLogs.removeFirst();
                }

                // 적립한다.
                CurrentLogs.add(ReadLine);
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "GetLogs failed", e);
            return null;
        }
        finally
        {
            // Ends logcat and closes its streams, the reader's included.
            if (CurrentLogToBeRead != null)
            {
                CurrentLogToBeRead.destroy();
            }
        }

        // 데이터를 읽지 못하면 무시한다.
        if (CurrentLogs.size() <= 0)
        {
            return null;
        }

        // 적립한 내용을 하나의 문자열로 묶는다.
        StringBuilder ConcatedLogs = new StringBuilder();
        for (String It : CurrentLogs)
        {
            ConcatedLogs.append(It);
            ConcatedLogs.append(System.lineSeparator());
        }

        return ConcatedLogs;
    }
}
