/*
 * Package-private enum naming the reasons a crash report can give for a process ending.
 */
package com.callalin.mdnf;

enum NeoCrashReportReasons
{
    Unknown,
    ExitSelf,
    Signaled,
    LowMemory,
    Crash,
    NativeCrash,
    ANRCrash,
    InitializationFailure,
    PermissionChange,
    ExcessiveResourceUsage,
    UserRequested,
    UserStopped,
    DependencyDied,
    ReasonOther
}
