package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

/** Gets the result an account screen ends with. */
public interface NPListener {

    void onResult(NXToyResult result);
}
