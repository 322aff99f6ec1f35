/*
 * Screen that shows an error message with a header, footer and retry area, and hands the workflow
 * ID back to the hosting activity when retry is tapped. newInstance puts the workflow ID and
 * message in the arguments; onCreate reads them, onCreateView may replace them from saved state,
 * and onSaveInstanceState writes them back, so both survive recreation. onAttach requires the
 * activity to implement OnRetryListener. The four animation getters give CustomAnimationFragment
 * the resource IDs for its transitions.
 */
package com.prilaro.mcoin.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.base.CustomAnimationFragment;

/**
 * Provides an error message along with a retry button.
 */
public class ErrorFragment extends CustomAnimationFragment {
    public static final String TAG = ErrorFragment.class.getSimpleName();

    private OnRetryListener mCallback;
    
    private long mCurrentWorkflowId;
    private String mErrorMessage;

    private TextView mHeaderTextView;
    private TextView mFooterTextView;
    
    /**
     * Callback to the hosting activity for the retry button.
     */
    public interface OnRetryListener {
        /** 
         * Triggered when the user taps the retry button.
         * 
         * @param currentWorkflowId current WorkFlow ID
         */
        public void onRetry(long currentWorkflowId);
    }

    /**
     * Custom animations for entrance and exit transitions, as defined by
     * {@link CustomAnimationFragment}.
     */
    @Override
    public int getEnterAnimation() {
        // A normal entrance plays this library's shake animation, a pop-back entrance slides in
        // from the left, and both exits fade out.
        return R.anim.shake;
    }

    @Override
    public int getExitAnimation() {
        return android.R.anim.fade_out;
    }

    @Override
    public int getEnterPopAnimation() {
        return android.R.anim.slide_in_left;
    }

    @Override
    public int getExitPopAnimation() {
        return android.R.anim.fade_out;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's description, so the message names the
            // class missing OnRetryListener.
            mCallback = (OnRetryListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() 
                            + " must implement OnRetryListener");
        }
    }

    /**
     * Creates an instance of {@link ErrorFragment}.
     * 
     * @param currentWorkflowId current workflow ID
     * @param errorMessage error message to show
     * @return an instance of {@link ErrorFragment}
     */
    public static ErrorFragment newInstance(long currentWorkflowId, String errorMessage) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        arguments.putString(Extra.ERROR_MESSAGE, errorMessage);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed on configuration changes, so onCreate runs once and
        // these fields carry over to each newly created view.
        setRetainInstance(true);

        // If a key is missing, getLong yields 0 and getString yields null; a null message leaves
        // the error text view empty.
        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
        mErrorMessage      = getArguments().getString(Extra.ERROR_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_error, container, false);

        // When saved state is present, its values replace the ones read from the arguments; a
        // missing workflow ID falls back to 0.
        if (savedInstanceState != null) {
            mCurrentWorkflowId  = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID, 0);
            mErrorMessage       = savedInstanceState.getString(Extra.ERROR_MESSAGE);
        }

        TextView errorTextView     = (TextView)     rootView.findViewById(R.id.error_text_view);
        FrameLayout retryButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.retry_button_frame_layout);
        
        mHeaderTextView = (TextView) rootView.findViewById(R.id.header_text_view);
        mFooterTextView = (TextView) rootView.findViewById(R.id.footer_text_view);

        mHeaderTextView.setText(getString(R.string.mcoin_error_header));
        mFooterTextView.setText(getString(R.string.mcoin_error_footer));

        // The message is shown as given, with no resource lookup, unlike the header and footer
        // above it.
        errorTextView.setText(mErrorMessage);

        retryButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID passed is whatever the field holds when the tap happens, whether it came
                // from the arguments or from saved state.
                mCallback.onRetry(mCurrentWorkflowId);
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView's restore branch; otherwise a
        // restored fragment falls back to 0 and null.
        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
        outState.putString(Extra.ERROR_MESSAGE, mErrorMessage);
    }
}
