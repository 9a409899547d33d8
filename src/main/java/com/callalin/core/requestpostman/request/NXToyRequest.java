package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;

/**
 * A request to one of the platform's servers: a JSON body POSTed to a path of the server of its
 * type. The answer is read into the request's result class.
 */
public abstract class NXToyRequest {

    private final String path;
    private final Class<? extends NXToyResult> resultClass;
    private final int requestTag;
    protected NXPApplicationConfigInterface.ServerType serverType = NXPApplicationConfigInterface.ServerType.Toy;

    protected NXToyRequest(String path, Class<? extends NXToyResult> resultClass, int requestTag) {
        this.path = path;
        this.resultClass = resultClass;
        this.requestTag = requestTag;
    }

    /** The object sent as the JSON body. */
    protected abstract Object getBody();

    public String getPath() {
        return path;
    }

    public String getBodyString() {
        return NXJsonUtil.toJsonString(getBody());
    }

    public Class<? extends NXToyResult> getResultClass() {
        return resultClass;
    }

    public int getRequestTag() {
        return requestTag;
    }

    public NXPApplicationConfigInterface.ServerType getServerType() {
        return serverType;
    }
}
