/*
 * Static helpers for the crash bridge: a shared Gson instance, toast display, bit-flag tests,
 * file-name trimming, whole-file reads, string writes and storage-capacity queries through StatFs.
 * No state is held apart from the Gson instance.
 */
package com.callalin.mdnf;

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

public class NeoCrashUtil {
    private static final Gson JsonParser = new Gson();
    public static Gson Json() {
        return JsonParser;
    }

    public static void ToastLog(Context context, String aMessage, int aDuration)
    {
        Toast.makeText(context, aMessage, aDuration).show();
    }

    /**
     * True only when every bit of aTarget is set in aFlag. For example, aFlag 0b0110 with aTarget
     * 0b0100 gives true, while aTarget 0b1100 gives false; an aTarget of 0 always gives true.
     */
    public static boolean IsFlagged(int aFlag, int aTarget) {
        return aTarget == (aFlag & aTarget);
    }

    public static String SplitFileNameWithoutExtension(String aFilePathName) {
        // With no dot (indexOf returns -1), or with the first dot at index 0, the name comes back
        // unchanged. Otherwise everything from the last dot onward is cut, so "a.b.c" gives "a.b".
        if (0 >= aFilePathName.indexOf(".")) {
            return aFilePathName;
        }

        return aFilePathName.substring(0, aFilePathName.lastIndexOf("."));
    }

    /**
     * Returns null for a null file. The buffer is sized from file.length cast to int, and it is
     * returned even when reading throws.
     */
    public static byte[] ReadAllBytes(File file)
    {
        if (null == file) {
            return null;
        }

        byte[] bytes = new byte[(int)file.length()];

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            //convert file into array of bytes
            fileInputStream.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Overwrites any existing file and returns true once the bytes are written. getBytes uses the
     * platform default charset, which is UTF-8 on Android. Returns false if the file cannot be
     * opened or the write fails.
     */
    public static boolean WriteStringToFile(String aPath, String aFileName, String aData)
    {
        File targetFile = new File(aPath, aFileName);
        try {
            FileOutputStream fs = new FileOutputStream(targetFile);
            byte[] buffer = aData.getBytes();
            fs.write(buffer);
            fs.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isExternalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reports sizes for the data partition in whole megabytes, rounded down by integer division.
     * For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 / 1,048,576 = 3906 MB.
     */
    public static final StorageSizeInfo getInternalStorageSizeInfo() {
        StorageSizeInfo result = new StorageSizeInfo();

        final long MEGABYTES = 1024L * 1024L;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();

        result.TotalSize        = stat.getBlockCountLong() * blockSize / MEGABYTES;
        result.AvailableSize    = stat.getAvailableBlocksLong() * blockSize / MEGABYTES;

        return result;
    }

    /**
     * Unlike the internal variant, this reports sizes in bytes, and it returns null when external
     * storage is not mounted.
     */
    public static final StorageSizeInfo getExternalStorageSizeInfo() {
        if (!isExternalMemoryAvailable()) {
            return null;
        }

        StorageSizeInfo result = new StorageSizeInfo();
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();

        result.TotalSize        = stat.getBlockCountLong() * blockSize;
        result.AvailableSize    = stat.getAvailableBlocksLong() * blockSize;

        return result;
    }
}
