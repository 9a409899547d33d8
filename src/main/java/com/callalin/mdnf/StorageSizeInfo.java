/*
 * Plain mutable holder pairing a total size with an available size.
 */
package com.callalin.mdnf;

class StorageSizeInfo
{
    public long TotalSize;
    public long AvailableSize;
}
