package com.callalin.pub.bar.jni;

/**
 * The xdelta3 decoder of the native library "xdelta3patcher". NXPatcher calls it only when that
 * library has loaded.
 */
public class NXPatcherXDelta3Patch {

    /**
     * Applies the patch file to the source file and writes the result.
     * @return the number of errors; 0 on success.
     */
    public static native int xdelta3Decode(String srcFilePath, String patchFilePath, String dstFilePath);
}
