package com.prilaro.mcoin.fragment.base;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.prilaro.mcoin.request.ServerRequestCode;
import com.prilaro.mcoin.request.response.ApiResponseErrorCode;

/**
 * Base fragment for payment workflows, which does API requests.
 */
public abstract class BaseRequestFragment extends CustomAnimationFragment {

    /**
     * The app's logs tag.
     */
    private static final String TAG = BaseRequestFragment.class.getSimpleName();

    /**
     * The callback for all API requests which were done from here.
     */
    private OnServerRequestListener mCallback;

    /**
     * The callback is notified when a server request ends.
     */
    public interface OnServerRequestListener {

        /**
         * Called when a server request ended with success, and carries also the server response.
         *
         * @param requestCode    The request that finished successfully.
         * @param serverResponse The server response.
         */
        void onServerRequestEndedWithSuccess(ServerRequestCode requestCode, String serverResponse);

        /**
         * Called when a server request finished but there was a {@link com.android.volley.VolleyError}.
         *
         * @param requestCode The request that finished with error.
         * @param error       The error that occurred during request.
         */
        void onServerRequestEndedWithError(ServerRequestCode requestCode, VolleyError error);

        /**
         * Called when a server request finished but there was an API error code carried by response.
         *
         * @param requestCode The request that finished with error.
         * @param error       The error that occurred during request.
         */
        void onServerRequestEndedWithError(ServerRequestCode requestCode, ApiResponseErrorCode error);

    }

    /**
     * The host activity must implement OnServerRequestListener. Otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity itself becomes the callback. It is set only here, so the
            // serverRequestEnded helpers below may run only after onAttach.
            mCallback = (OnServerRequestListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnServerRequestListener");
        }
    }

    /**
     * Calls the parent listener's {@link OnServerRequestListener#onServerRequestEndedWithSuccess(com.prilaro.mcoin.request.ServerRequestCode, String)} with server response.
     *
     * @param requestCode    The request that finished with success.
     * @param serverResponse The server's response.
     */
    protected void serverRequestEndedWithSuccess(ServerRequestCode requestCode, String serverResponse) {
        // The response string is passed to the activity unchanged. The activity decides how to
        // parse it for the given requestCode.
        mCallback.onServerRequestEndedWithSuccess(requestCode, serverResponse);
    }

    /**
     * Calls the parent listener's {@link OnServerRequestListener#onServerRequestEndedWithError(ServerRequestCode, com.android.volley.VolleyError)} with error.
     *
     * @param requestCode The request that finished with error.
     * @param error       The request error.
     */
    protected void serverRequestEndedWithError(ServerRequestCode requestCode, VolleyError error) {
        // This overload carries transport-level failures reported by Volley, such as a timeout, no
        // connection or an HTTP error status.
        mCallback.onServerRequestEndedWithError(requestCode, error);
    }

    /**
     * Calls the parent listener's {@link OnServerRequestListener#onServerRequestEndedWithError(ServerRequestCode, ApiResponseErrorCode)} with error.
     *
     * @param requestCode       The request that finished with error.
     * @param errorResponseCode The error response code.
     */
    protected void serverRequestEndedWithError(ServerRequestCode requestCode, ApiResponseErrorCode errorResponseCode) {
        // This overload is for a response that arrived but whose body held an API error code. It
        // is kept apart from Volley errors so the activity can tell them apart.
        mCallback.onServerRequestEndedWithError(requestCode, errorResponseCode);
    }
}
