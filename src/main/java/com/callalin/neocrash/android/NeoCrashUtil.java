/*
 * Static helpers for the crash plugin: a shared Gson instance, a toast shortcut, file-name
 * trimming, whole-file reads and UTF-8 writes, storage size queries through StatFs, and a bit-flag
 * test. Apart from the Gson instance, none of them keeps state.
 */
package com.callalin.neocrash.android;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class NeoCrashUtil {
    private static final Gson JsonParser = new Gson();
    public static Gson Json() {
        return JsonParser;
    }

    public static void ToastLog(Context context, String msg, int length) {
        Toast.makeText(context, msg, length).show();
    }

    public static String SplitFileNameWithoutExtension(String str) {
        // Cuts at the last dot, but only when the first dot is not at position 0. So "a.b.txt"
        // gives "a.b", while ".profile" and ".a.b" come back unchanged.
        if (str.indexOf(".") > 0) {
            return str.substring(0, str.lastIndexOf("."));
        }
        return str;
    }

    public static byte[] ReadAllBytes(File f) {
        if (f == null || !f.exists()) {
            return null;
        }

        // The array is sized from the file length up front. If the stream ends early, the rest of
        // the array stays zero-filled.
        int size = (int) f.length();
        byte[] bytes = new byte[size];

        try (FileInputStream inputStream = new FileInputStream(f)) {
            int offset = 0;
            int readLength = 0;

            while (offset < size) {
                readLength = size - offset;
                readLength = inputStream.read(bytes, offset, readLength);

                if (readLength == -1) {
                    break;
                }

                offset += readLength;
            }
        } catch (Exception e) {
            // A read failure returns null, the same as a missing file.
            e.printStackTrace();
            return null;
        }

        return bytes;
    }

    public static boolean WriteStringToFile(String path, String fileName, String log) {
        if (path == null || fileName == null || log == null) {
            return false;
        }

        File file = new File(path, fileName);
        // Overwrites any existing file. If the directory does not exist, FileNotFoundException
        // makes this return false.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(log.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean isExternalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static final StorageSizeInfo getInternalStorageSizeInfo() {
        File internalDir = Environment.getDataDirectory();
        StatFs stat = new StatFs(internalDir.getPath());

        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Sizes in megabytes
        StorageSizeInfo information = new StorageSizeInfo();
        // 1048576 is 1024 × 1024, so 262144 blocks of 4096 bytes give a total of 1024.
        information.TotalSize = totalBlocks * blockSize / 1048576;
        information.AvailableSize = availableBlocks * blockSize / 1048576;

        return information;
    }

    public static final StorageSizeInfo getExternalStorageSizeInfo() {
        // Returns null when external storage is not mounted.
        if (!isExternalMemoryAvailable()) {
            return null;
        }

        File externalDir = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(externalDir.getPath());

        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Sizes in bytes
        StorageSizeInfo information = new StorageSizeInfo();
        information.TotalSize = totalBlocks * blockSize;
        information.AvailableSize = availableBlocks * blockSize;

        return information;
    }

    public static boolean IsFlagged(int value, int flag) {
        // True only if every bit of flag is set in value. Value 6 (binary 110) with flag 4 is
        // true, and with flag 12 is false; a flag of 0 is always true.
        return (value & flag) == flag;
    }
}
