package com.prilaro.mcoin.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Server request carrying a request code that identifies the kind of request.
 * <p>
 * It also contains some defaults like the timeout and the number of retries.
 * These values can be changed.
 * </p>
 * <p>
 * Usage:
 * Call {@link  #setTag(Object)} to set the category {@link ServerRequest} belongs to.
 * Then call {@link com.prilaro.mcoin.request.RequestManager#getInstance(android.content.Context)} and
 * add the request to its request queue to start the network request.
 * </p>
 */
public class ServerRequest extends StringRequest {

    private static final int DEFAULT_TIMEOUT_IN_MILLISECONDS = 10000; // 10 seconds
    private static final int DEFAULT_NUMBER_OF_RETRIES = 1;

    private ServerRequestCode mRequestCode;
    private static final boolean SHOULD_CACHE = false;

    public ServerRequest(String url, ServerRequestCode code, Response.Listener<String> listener, Response.ErrorListener error) {
        this(Method.GET, code, url, listener, error);
    }

    public ServerRequest(int method, ServerRequestCode code, String url, Response.Listener<String> listener, Response.ErrorListener error) {
        super(method, url, listener, error);

        mRequestCode = code;
        setShouldCache(SHOULD_CACHE);
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_IN_MILLISECONDS, DEFAULT_NUMBER_OF_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ServerRequestCode getRequestCode() {
        return mRequestCode;
    }
}
