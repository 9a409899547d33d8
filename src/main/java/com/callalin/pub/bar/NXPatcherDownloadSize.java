/*
 * Holds a download's byte and file totals beside how much of each is done; only code in this
 * package can set them, while others read them.
 */
package com.callalin.pub.bar;

/**
 * Byte and file counts of a download: how much there is and how much is done.
 */
public class NXPatcherDownloadSize {
    /**
     * The counts are kept independently, and nothing here checks that a done count stays at or
     * under its total.
     */
    private long totalByte;
    private long downloadedByte;
    private int totalFileCount;
    private int downloadedFileCount;

    public long getTotalByte() {
        return totalByte;
    }

    void setTotalByte(long totalByte) {
        this.totalByte = totalByte;
    }

    public long getDownloadedByte() {
        return downloadedByte;
    }

    void setDownloadedByte(long downloadedByte) {
        this.downloadedByte = downloadedByte;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    void setTotalFileCount(int totalFileCount) {
        this.totalFileCount = totalFileCount;
    }

    public int getDownloadedFileCount() {
        return downloadedFileCount;
    }

    void setDownloadedFileCount(int downloadedFileCount) {
        this.downloadedFileCount = downloadedFileCount;
    }

    @Override
    public String toString() {
        // With 500 of 2000 bytes and 1 of 4 files done, this gives "500/2000 bytes, 1/4 files".
        return downloadedByte + "/" + totalByte + " bytes, " + downloadedFileCount + "/" + totalFileCount + " files";
    }
}
