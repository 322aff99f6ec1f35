package com.prilaro.mcoin.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.base.CustomAnimationFragment;
import com.prilaro.mcoin.service.CheckStatusIntentService;

/**
 * Shows progress while CheckStatusIntentService runs for the workflow. On a PURCHASE_ERROR or
 * PURCHASE_SUCCESS local broadcast, it flips the progress bar to a status icon and enables the
 * Done button.
 */
public class ProcessingFragment extends CustomAnimationFragment {

    public static final String TAG = ProcessingFragment.class.getSimpleName();

    private long mCurrentWorkflowId;

    private TextView mInformationTextView;
    private TextView mHeaderTextView;
    private ProgressBar mProcessingProgressBar;
    private ImageView mDoneStatusImageView;
    private ImageView mErrorStatusImageView;

    private FrameLayout mDoneButtonFrameLayout;

    private boolean mIsProcessing;
    private boolean mIsProcessingDoneWithSuccess;
    private boolean mIsProcessingDoneWithTimeout;

    /**
     * The listener object.
     */
    private DoneButtonOnClickListener mListener;

    /**
     * Interface that need to be implemented by the listener of the
     * Fragment.
     */
    public interface DoneButtonOnClickListener {
        void onDoneButtonClick(boolean isSuccess);
    }

    /**
     * Assert that the parent Activity has implemented the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is cast at attach time, so a host that lacks the interface fails here
        // instead of on the first click. The message names the offending activity.
        try {
            mListener = (DoneButtonOnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement DoneButtonOnClickListener");
        }
    }

    @Override
    public int getEnterAnimation() {
        return R.anim.slide_in_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_left;
    }

    @Override
    public int getEnterPopAnimation() {
        return android.R.anim.slide_in_left;
    }

    @Override
    public int getExitPopAnimation() {
        return android.R.anim.slide_out_right;
    }

    /**
     * The workflow id goes in the arguments so it survives recreation. The key matches the one
     * read in onCreate.
     */
    public static ProcessingFragment newInstance(long currentWorkflowId) {
        ProcessingFragment fragment = new ProcessingFragment();
        Bundle args = new Bundle();
        args.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Very important, retain the instance on configuration changes;
        setRetainInstance(true);
        // Get the arguments
        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_processing, container, false);
        // The service runs only for the instance that started it. After the process died, onResume
        // starts it again, unless the processing had already ended.
        if (savedInstanceState != null) {
            mCurrentWorkflowId = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID, 0);
            mIsProcessingDoneWithSuccess = savedInstanceState.getBoolean(Extra.IS_PROCESSING_DONE_WITH_SUCCESS, false);
            mIsProcessingDoneWithTimeout = savedInstanceState.getBoolean(Extra.IS_PROCESSING_DONE_WITH_TIMEOUT, false);
            mIsProcessing = (mIsProcessing && savedInstanceState.getBoolean(Extra.IS_PROCESSING, false))
                || mIsProcessingDoneWithSuccess || mIsProcessingDoneWithTimeout;
        }

        mInformationTextView = (TextView) rootView.findViewById(R.id.information_text_view);
        mHeaderTextView = (TextView) rootView.findViewById(R.id.header_text_view);
        mDoneButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.done_button_frame_layout);
        mProcessingProgressBar = (ProgressBar) rootView.findViewById(R.id.processing_progress_bar);
        mDoneStatusImageView = (ImageView) rootView.findViewById(R.id.done_status_image_view);
        mErrorStatusImageView = (ImageView) rootView.findViewById(R.id.error_status_image_view);

        // Done button
        mDoneButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success is taken from the done icon's visibility, which becomes VISIBLE only
                // when the flip ends on a success broadcast, or when the view is made again after
                // one. Until the button is enabled, clicks are not possible.
                mListener.onDoneButtonClick(
                    mDoneStatusImageView.getVisibility() == View.VISIBLE
                );
            }
        });
        // Disable the button, it has to be enabled after the processing is finished.
        mDoneButtonFrameLayout.setEnabled(false);
        // Set the processing texts
        mInformationTextView.setText(R.string.mcoin_processing_information);
        mHeaderTextView.setText(getString(R.string.mcoin_processing_header));
        // A view made again after the processing ended shows its outcome at once.
        if (mIsProcessingDoneWithSuccess || mIsProcessingDoneWithTimeout) {
            mProcessingProgressBar.setVisibility(View.INVISIBLE);
            if (mIsProcessingDoneWithSuccess) {
                mDoneStatusImageView.setVisibility(View.VISIBLE);
                mInformationTextView.setText(R.string.mcoin_purchase_done);
                mHeaderTextView.setText(R.string.mcoin_success);
            } else {
                mErrorStatusImageView.setVisibility(View.VISIBLE);
                mInformationTextView.setText(R.string.mcoin_purchase_error);
                mHeaderTextView.setText(R.string.mcoin_error);
            }
            mDoneButtonFrameLayout.setEnabled(true);
        }
        // Broadcast register, for as long as the view lives, so a result that comes while the
        // fragment is paused is not lost.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            mBroadcastReceiver,
            new IntentFilter(CheckStatusIntentService.ACTION_PURCHASE_ERROR)
        );
        // The same receiver is registered under two filters, one action each. The single
        // unregisterReceiver call in onDestroyView removes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            mBroadcastReceiver,
            new IntentFilter(CheckStatusIntentService.ACTION_PURCHASE_SUCCESS)
        );
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
        outState.putBoolean(Extra.IS_PROCESSING, mIsProcessing);
        outState.putBoolean(Extra.IS_PROCESSING_DONE_WITH_SUCCESS, mIsProcessingDoneWithSuccess);
        outState.putBoolean(Extra.IS_PROCESSING_DONE_WITH_TIMEOUT, mIsProcessingDoneWithTimeout);
    }

    /**
     * Animate the status change with a flip.
     */
    private void animateStatusChange(
            final boolean isStatusDone,
            final String message,
            final String title) {
        // Two chains run in parallel. The information text fades out, changes, and fades back in,
        // after which the header is set and Done is enabled. Meanwhile the progress bar flips
        // away, and the matching status icon then flips back in.
        Animation flipAnimation = AnimationUtils.loadAnimation(
            getActivity(),
            R.anim.flip
        );

        // fillAfter keeps the progress bar in its flipped-away pose until onAnimationEnd hides it.
        // Without it, the bar would snap back into view for a moment.
        flipAnimation.setFillAfter(true);
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing to do
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the bar's space in the layout, so the status icons do not shift
                // when they appear.
                mProcessingProgressBar.setVisibility(View.INVISIBLE);
                if (isStatusDone) {
                    mDoneStatusImageView.setVisibility(View.VISIBLE);
                } else {
                    mErrorStatusImageView.setVisibility(View.VISIBLE);
                }
                // Now that the progress bar disappeared and the status is done, we reverse the flip to show the status
                Animation flipBackAnimation = AnimationUtils.loadAnimation(
                    getActivity(),
                    R.anim.flip_back
                );
                // Keep the end state of the animation
                flipBackAnimation.setFillAfter(true);
                // We can start the flip animation instantly because the previous animation has its fillAfter property set to true as well.
                if (isStatusDone) {
                    mDoneStatusImageView.startAnimation(flipBackAnimation);
                } else {
                    mErrorStatusImageView.startAnimation(flipBackAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing to do
            }
        });

        // Fade out animation
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(
            getActivity(),
            android.R.anim.fade_out
        );
        // Keep the end state of the animation
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing to do
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set the text field
                mInformationTextView.setText(message);

                // Fade in animation
                Animation fadeInAnimation = AnimationUtils.loadAnimation(
                    getActivity(),
                    android.R.anim.fade_in
                );
                // Keep the end state of the animation
                fadeInAnimation.setFillAfter(true);
                // Start it
                mInformationTextView.startAnimation(fadeInAnimation);
                mHeaderTextView.setText(title);
                // Done becomes clickable only when the fade-out ends, never while the processing
                // text is still showing.
                mDoneButtonFrameLayout.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing to do
            }
        });

        // Start the animation
        mInformationTextView.startAnimation(fadeOutAnimation);
        mProcessingProgressBar.startAnimation(flipAnimation);
    }

    /**
     * One receiver serves both actions; any other action is ignored. Each branch starts the status
     * animation once per broadcast.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CheckStatusIntentService.ACTION_PURCHASE_ERROR)) {
                // An error broadcast sets the flag named for timeout, not a separate error flag.
                mIsProcessingDoneWithTimeout = true;
                animateStatusChange(
                    false,
                    getString(R.string.mcoin_purchase_error),
                    getString(R.string.mcoin_error)
                );
            } else if (intent.getAction().equals(CheckStatusIntentService.ACTION_PURCHASE_SUCCESS)) {
                mIsProcessingDoneWithSuccess = true;
                animateStatusChange(
                    true,
                    getString(R.string.mcoin_purchase_done),
                    getString(R.string.mcoin_success)
                );
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start the service if the processing hasn't been started before
        if (!mIsProcessing) {
            // The processing of the polling has started
            mIsProcessing = true;
            // mIsProcessing is set before the service starts and is retained and saved. That way
            // the service is started once per fragment, even across resumes and rotation. The
            // application context is used so the start is not tied to the current activity.
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), CheckStatusIntentService.class);
            intent.putExtra(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
            getActivity().getApplicationContext().startService(intent);
        }
    }

}
