package com.callalin.neocrash.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * ContentProvider used for early initialization of NeoCrash plugin.
 * 
 * This ContentProvider is automatically initialized by Android during 
 * app startup, before Application.onCreate() is called. This allows 
 * NeoCrash to set up exception handling as early as possible in the 
 * application lifecycle.
 */
public class NeoCrashInitProvider extends ContentProvider {
    private static final String TAG = "NeoCrashInitProvider";

    @Override
    public boolean onCreate() {
        // With no Context, initialization is skipped and only logged; the app keeps starting.
        Context context = getContext();
        if (context != null) {
            // Throwable, not just Exception, is caught, because anything escaping onCreate would
            // crash the process before Application.onCreate runs.
            try {
                Log.i(TAG, "NeoCrash early startup initiated via ContentProvider");
                
                // Runs on the main thread during app launch, so anything slow in init delays
                // startup.
                NeoCrashPlugin.init(context);
                
            } catch (Throwable t) {
                Log.e(TAG, "Failed to initialize NeoCrash: " + t.getMessage(), t);
            }
        } else {
            Log.e(TAG, "Failed to get Context in NeoCrashInitProvider");
        }
        
        // Return true to indicate that the provider was successfully loaded
        // Even if initialization fails, we return true to avoid breaking app startup
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, 
                       String[] selectionArgs, String sortOrder) {
        // Not implemented as this is a startup-only provider
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Not implemented as this is a startup-only provider
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Not implemented as this is a startup-only provider
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Not implemented as this is a startup-only provider
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, 
                     String[] selectionArgs) {
        // Not implemented as this is a startup-only provider
        return 0;
    }
}
