/*
 * Full-screen, untitled, transparent dialog that forwards taps on its yes and no areas to the
 * hosting activity. onAttach casts the activity to ConfirmPaymentOnClickListener and keeps it, so
 * the activity must implement that interface. onCreateView inflates the layout and wires both
 * frame layouts to call back with this fragment, leaving dismissal to the activity. onCreateDialog
 * supplies the window that the inflated layout fills.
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

/**
 * Modal dialog that confirms a payment with a "no" or "yes".
 */
public class ConfirmPaymentDialogFragment extends DialogFragment {
    public static final String TAG = ConfirmPaymentDialogFragment.class.getSimpleName();

    /**
     * Assigned in onAttach. Both click handlers call it directly, so they depend on the fragment
     * having been attached first.
     */
    private ConfirmPaymentOnClickListener mListener;

    private FrameLayout mYesButtonFrameLayout;
    private FrameLayout mNoButtonFrameLayout;
    
    /**
     * Callback to the hosting activity for the "yes" and "no" buttons.
     */
    public interface ConfirmPaymentOnClickListener {
        /**
         * Both methods receive the dialog itself, which the activity can use to dismiss it.
         */
        public void onPositiveClick(DialogFragment dialogFragment);
        public void onNegativeClick(DialogFragment dialogFragment);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's description, so the crash message
            // names the class lacking the interface.
            mListener = (ConfirmPaymentOnClickListener) activity;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmPaymentOnClickListener");
        }
    }

    /**
     * Creates an instance of {@link ConfirmPaymentDialogFragment}.
     * 
     * @return instance of {@link ConfirmPaymentDialogFragment}
     */
    public static ConfirmPaymentDialogFragment newInstance() {
        // No arguments are set, so the fragment carries no values to restore after recreation.
        ConfirmPaymentDialogFragment fragment = new ConfirmPaymentDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_confirm_payment, container, false);

        mNoButtonFrameLayout  = (FrameLayout) rootView.findViewById(R.id.confirm_payment_no_button_frame_layout);
        mYesButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.confirm_payment_yes_button_frame_layout);
        
        mNoButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog does not close itself here; what follows the tap is entirely up to
                // the listener.
                mListener.onNegativeClick(ConfirmPaymentDialogFragment.this);
            }
        });

        mYesButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPositiveClick(ConfirmPaymentDialogFragment.this);
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built directly, so the layout inflated in onCreateView supplies all
        // visible content. The transparent background and MATCH_PARENT size let that layout draw
        // its own backdrop over the whole screen.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }
}
