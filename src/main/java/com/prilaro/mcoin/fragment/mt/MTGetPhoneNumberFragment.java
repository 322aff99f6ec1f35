/*
 * Shows a screen that asks for the destination phone number in one workflow and hands the typed
 * number to the host activity. The workflow id arrives through newInstance's arguments, is read in
 * onCreate, and is saved and restored across state loss. It is kept but not used in this screen's
 * own logic. onCreateView sets fixed header and footer strings and attaches a click handler that
 * reads the phone number field. The handler passes the text to
 * OnSendDestinationPhoneNumberClickListener, which onAttach requires the activity to implement.
 */
package com.prilaro.mcoin.fragment.mt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.base.CustomAnimationFragment;

public class MTGetPhoneNumberFragment extends CustomAnimationFragment {

  public static final String TAG = MTGetPhoneNumberFragment.class.getSimpleName();

  /**
   * Workflow row id carried along with the fragment; it is only stored, saved and restored here.
   */
  private long mCurrentWorkflowId;
  private TextView mHeaderTextView;
  private TextView mFooterTextView;
  /**
   * The host activity cast in onAttach; the click handler depends on it being set.
   */
  private OnSendDestinationPhoneNumberClickListener mCallback;

  // Container Activity must implement this interface
  public interface OnSendDestinationPhoneNumberClickListener {
    /**
     * Receives the field's raw text at tap time; no trimming or format check happens in this
     * fragment.
     */
    public void onSendDestinationPhoneNumberClick(String destinationPhoneNumber);
  }

  /**
   * Forward transitions slide in from the right and out to the left, and pops reverse the
   * direction with the platform's slide animations.
   */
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

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception.
    try {
      // A host that lacks the interface throws here, when it attaches, with a message naming the
      // missing interface.
      mCallback = (OnSendDestinationPhoneNumberClickListener) activity;
    } catch(ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSendDestinationPhoneNumberClickListener");
    }
  }

  /**
   * Arguments are used instead of a constructor parameter because the framework re-creates
   * fragments through the no-argument constructor and restores the arguments Bundle.
   */
  public static MTGetPhoneNumberFragment newInstance(long currentWorkflowId) {
    MTGetPhoneNumberFragment fragment = new MTGetPhoneNumberFragment();

    Bundle args = new Bundle();
    args.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retaining the instance keeps mCurrentWorkflowId across configuration changes without reading
    // the arguments again.
    setRetainInstance(true);

    mCurrentWorkflowId = getArguments().getLong(
        Extra.CURRENT_WORKFLOW_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_mt_get_phone_number, container, false);

    // Saved state overrides the argument value; a missing key yields 0.
    if (savedInstanceState != null) {
      // Restore the current workflow id.
      mCurrentWorkflowId = savedInstanceState.getLong(
          Extra.CURRENT_WORKFLOW_ID, 0);
    }

    FrameLayout sendPhoneNumberButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.send_phone_number_button_frame_layout);
    final EditText phoneNumberEditText = (EditText) rootView.findViewById(R.id.phone_number_edit_text);
    mHeaderTextView = (TextView) rootView.findViewById(R.id.header_text_view);
    mFooterTextView = (TextView) rootView.findViewById(R.id.footer_text_view);

    mHeaderTextView.setText(getString(R.string.mcoin_get_phone_number_header));
    mFooterTextView.setText(getString(R.string.mcoin_get_phone_number_footer));

    sendPhoneNumberButtonFrameLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reads the current text of the field each time the button is tapped.
        mCallback.onSendDestinationPhoneNumberClick(phoneNumberEditText.getText().toString());
      }
    });

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the id under the same key that the restore step in onCreateView reads.
    outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
  }
}
