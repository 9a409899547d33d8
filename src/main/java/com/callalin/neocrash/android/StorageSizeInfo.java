/*
 * Mutable pair of total and available storage sizes, with units chosen by whoever fills it.
 */
package com.callalin.neocrash.android;

class StorageSizeInfo {
    public long TotalSize;
    public long AvailableSize;
}
