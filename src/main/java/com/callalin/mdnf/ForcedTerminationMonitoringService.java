/*
 * Bound service: it gives clients a LocalBinder whose getServiceInstance returns this running
 * service, and it stops itself when the app's task is removed.
 */
package com.callalin.mdnf;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ForcedTerminationMonitoringService extends Service {

    public class LocalBinder extends Binder {

        ForcedTerminationMonitoringService getServiceInstance(){
            return ForcedTerminationMonitoringService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FTMS", String.format("onBind Called!"));
        return new LocalBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("FTMS", "onTaskRemoved Called");

        // onTaskRemoved runs when a task of this app is removed, so the service ends with it.
        this.stopSelf();
    }
}
