package kr.co.callalin.android.sns.email;

import android.os.Bundle;

/**
 * Gets the outcome of an email screen: the result code, its text and a bundle holding the result
 * as JSON under "toyresult" (and the pending auth info after a sign-in), or null.
 */
public interface NPEmailListener {

    void onComplete(int code, String text, Bundle bundle);
}
