package kr.co.callalin.android.sns;

import android.os.Bundle;

/** Hears the end of an auth plugin call: an error code (0 is success), its text and the result's fields (NPAuthPlugin.KEY_*). */
public interface NPAuthListener {

    void onResult(int errorCode, String errorMessage, Bundle authResultInfo);
}
