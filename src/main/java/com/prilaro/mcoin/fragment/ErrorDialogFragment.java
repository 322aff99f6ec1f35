/*
 * Dialog showing a title and message taken from string resource IDs, with an OK area that
 * dismisses it. newInstance stores both IDs in the arguments Bundle, onCreate copies them into
 * fields, and onCreateView, which runs after onCreate, puts them into the text views. Keeping them
 * as arguments lets the system rebuild the same dialog when it recreates the fragment.
 * onCreateDialog returns a full-screen, untitled, transparent window for that layout.
 */
package com.prilaro.mcoin.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.configuration.Configuration;

/**
 * Dialog that shows an error title and message with an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {
    public static final String TAG = ErrorDialogFragment.class.getSimpleName();

    /**
     * These keys are private to this class but use the same package-prefix pattern as Extra.
     */
    private static final String EXTRA_TITLE_RESOURCE_ID   = Configuration.PACKAGE_NAME + ".extra.TITLE_RESOURCE_ID";
    private static final String EXTRA_MESSAGE_RESOURCE_ID = Configuration.PACKAGE_NAME + ".extra.MESSAGE_RESOURCE_ID";
    
    private FrameLayout mOkButtonFrameLayout;

    private int mTitleResourceId;
    private int mMessageResourceId;

    /**
     * Creates an instance of {@link ErrorDialogFragment}.
     * 
     * @param titleResourceId the string resource ID of the error dialogue title
     * @param messageResourceId the string resource ID of the error dialogue message
     * @return an instance of {@link ErrorDialogFragment}
     */
    public static ErrorDialogFragment newInstance(int titleResourceId, int messageResourceId) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle arguments = new Bundle();
        // Only resource IDs are stored, not the strings themselves, so the text is resolved in the
        // current locale each time the view is built.
        arguments.putInt(EXTRA_TITLE_RESOURCE_ID, titleResourceId);
        arguments.putInt(EXTRA_MESSAGE_RESOURCE_ID, messageResourceId);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_error, container, false);
        
        mOkButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.ok_button_frame_layout);
        
        TextView titleTextView   = (TextView) rootView.findViewById(R.id.title_text_view);
        TextView messageTextView = (TextView) rootView.findViewById(R.id.message_text_view);
        
        // Passing an int to setText treats it as a resource ID; an ID that names no string
        // resource throws here.
        titleTextView.setText(mTitleResourceId);
        messageTextView.setText(mMessageResourceId);

        mOkButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike ConfirmPaymentDialogFragment, the OK tap closes the dialog directly and
                // makes no callback to the activity.
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getArguments() is used without a null check, so this fragment must be created through
        // newInstance. A bare constructor leaves the arguments null and this line throws.
        mTitleResourceId   = getArguments().getInt(EXTRA_TITLE_RESOURCE_ID);
        mMessageResourceId = getArguments().getInt(EXTRA_MESSAGE_RESOURCE_ID);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }
}
