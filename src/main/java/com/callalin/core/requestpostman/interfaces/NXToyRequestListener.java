package com.callalin.core.requestpostman.interfaces;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Gets the outcome of a request posted through NXToyRequestPostman, on the main thread. The result
 * is an instance of the request's result class, also when the request failed.
 */
public interface NXToyRequestListener {

    void onComplete(NXToyResult result);
}
