/*
 * Package-private enum of three crash report kinds, holding only constant names.
 */
package com.callalin.mdnf;

enum NeoCrashReportTypes
{
    Exception,
    FatalCrash,
    DumpCrash
}
