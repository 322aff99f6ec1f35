/*
 * Shows a full-screen, untitled yes/no dialog and reports each click to the host activity, which
 * must implement StopProcessingOnClickListener. onAttach casts the activity and keeps it as the
 * listener. onCreateDialog builds a bare window with a transparent background stretched to the
 * parent, and onCreateView fills it from a layout and wires both buttons. The fragment never
 * dismisses itself; the activity receives the fragment in each callback and decides what to do.
 */
package com.prilaro.mcoin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.prilaro.mcoin.R;

public class StopProcessingDialogFragment extends DialogFragment {

    public static final String TAG = StopProcessingDialogFragment.class.getSimpleName();

    /**
     * The layout.
     */
    private FrameLayout mNoButtonFrameLayout;
    private FrameLayout mYesButtonFrameLayout;

    /**
     * The listener object.
     */
    private StopProcessingOnClickListener mListener;

    /**
     * Interface that need to be implemented by the listener of the
     * Dialog Fragment (the presenting activity).
     */
    public interface StopProcessingOnClickListener {
        // Positive click
        void onStopProcessingPositiveClick(DialogFragment dialog);
        // Negative click
        void onStopProcessingNegativeClick(DialogFragment dialog);
    }

    /**
     * Assert that the parent Activity has implemented the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming the activity, rather than later on a click.
            mListener = (StopProcessingOnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement StopProcessingOnClickListener");
        }
    }

    /**
     * Factory method to create a new StopProcessingDialogFragment instance.
     *
     * @return A new StopProcessingDialogFragment instance.
     */
    public static StopProcessingDialogFragment newInstance() {
        // Takes no arguments, since the dialog shows fixed content and keeps no state.
        StopProcessingDialogFragment fragment = new StopProcessingDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.dialog_fragment_stop_processing, container, false);

        // Both buttons are plain frame layouts from the inflated layout; each click is forwarded
        // as is.
        mNoButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.confirm_stop_processing_no_button_frame_layout);
        mYesButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.confirm_stop_processing_yes_button_frame_layout);

        // Add onClickListener
        mNoButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            // Passes this fragment to the activity so the activity can dismiss or keep it.
            @Override
            public void onClick(View view) {
                // Notify the parent activity.
                mListener.onStopProcessingNegativeClick(StopProcessingDialogFragment.this);
            }
        });
        // Add onClickListener
        mYesButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Notify the parent activity.
                mListener.onStopProcessingPositiveClick(StopProcessingDialogFragment.this);
            }
        });
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment places the view returned by onCreateView into this dialog.
        Dialog dialogFragment = new Dialog(getActivity());
        // Requested before any content is set, as window features require.
        dialogFragment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent background
        dialogFragment.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Matching the parent lets the transparent window cover the screen, so the layout alone
        // decides what is visible.
        dialogFragment.getWindow().setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        return dialogFragment;
    }

}
