package com.prilaro.mcoin.fragment.mt;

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

public class StopTransactionDialogFragment extends DialogFragment {
    public static final String TAG = StopTransactionDialogFragment.class.getSimpleName();

    public interface StopTransactionOnClickListener {
        void onStopTransactionPositiveClick(DialogFragment dialog);
        void onStopTransactionNegativeClick(DialogFragment dialog);
    }

    private FrameLayout mYesButtonFrameLayout;
    private FrameLayout mNoButtonFrameLayout;

    private StopTransactionOnClickListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host that lacks the interface fail at attach time, with a message
        // naming the activity, rather than at the first click.
        try

        {
            mListener = (StopTransactionOnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StopTransactionOnClickListener");
        }
    }

    //Instance creation
    public static StopTransactionDialogFragment newInstance() {
        // No arguments are needed because the dialog carries no state of its own.
        StopTransactionDialogFragment fragment = new StopTransactionDialogFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_stop_transaction, container, false);

        mNoButtonFrameLayout = (FrameLayout) view.findViewById(R.id.confirm_stop_transaction_no_button_frame_layout);
        mYesButtonFrameLayout = (FrameLayout) view.findViewById(R.id.confirm_stop_transaction_yes_button_frame_layout);

        mNoButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onStopTransactionNegativeClick(StopTransactionDialogFragment.this);
            }
        });
        mYesButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onStopTransactionPositiveClick(StopTransactionDialogFragment.this);
            }
        });

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // This call has to come before the dialog's content is set, which DialogFragment does
        // after this method returns. Together with the transparent background and MATCH_PARENT
        // size, only the inflated layout's own drawing shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }
}
