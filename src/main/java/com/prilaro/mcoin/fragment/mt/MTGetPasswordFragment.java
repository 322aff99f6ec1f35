/*
 * Shows a screen that asks for a client password and displays the price of the purchase stored in
 * one workflow row. newInstance puts the workflow id in the fragment arguments, onCreate reads it,
 * and the saved state carries it so a rebuilt view queries the same row. onCreateView reads the
 * purchase value and country code through the content resolver, formats the price into the price
 * view, and wires the send button. A tap passes whatever text is in the password field to the host
 * activity through OnSendClientPasswordClickListener, which onAttach requires the activity to
 * implement.
 */
package com.prilaro.mcoin.fragment.mt;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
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
import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.utils.OperatorCountryMapperUtils;

public class MTGetPasswordFragment extends CustomAnimationFragment {

  public static final String TAG = MTGetPasswordFragment.class.getSimpleName();

  /**
   * Row id in the workflow content provider; set from the arguments in onCreate and replaced by
   * the saved value in onCreateView when state was saved.
   */
  private long mCurrentWorkflowId;
  private TextView mPriceTextView;
  private TextView mHeaderTextView;
  private TextView mFooterTextView;
  /**
   * The host activity seen through the listener interface; assigned in onAttach, so it is set
   * before any view exists to be tapped.
   */
  private OnSendClientPasswordClickListener mCallback;

  // Container Activity must implement this interface
  public interface OnSendClientPasswordClickListener {
    /**
     * Called with the field's text exactly as typed at tap time, which can be an empty string.
     */
    public void onSendClientPasswordClick(String clientPassword);
  }

  /**
   * Transition hooks declared by the base class: forward moves slide in from the right and out to
   * the left, and back-stack pops reverse the direction using the platform's slide animations.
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
      // Casting at attach time makes a host without the interface fail right away with a message
      // naming the interface, instead of failing at the first button tap.
      mCallback = (OnSendClientPasswordClickListener) activity;
    } catch(ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSendClientPasswordClickListener");
    }
  }

  /**
   * The id goes into the arguments Bundle because the framework keeps arguments with the fragment,
   * so onCreate can read the id again after the system recreates it.
   */
  public static MTGetPasswordFragment newInstance(long currentWorkflowId) {
    MTGetPasswordFragment fragment = new MTGetPasswordFragment();

    Bundle args = new Bundle();
    args.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A retained instance survives activity configuration changes, so its fields keep their values
    // and onCreate is not run again for it.
    setRetainInstance(true);

    mCurrentWorkflowId = getArguments().getLong(
        Extra.CURRENT_WORKFLOW_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_mt_get_password, container, false);

    // Non-null only when state was saved earlier; if the key is missing, getLong falls back to 0.
    if (savedInstanceState != null) {
      // Restore the current workflow id.
      mCurrentWorkflowId = savedInstanceState.getLong(
          Extra.CURRENT_WORKFLOW_ID, 0);
    }

    FrameLayout sendPasswordButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.send_client_password_button_frame_layout);
    final EditText passwordEditText = (EditText) rootView.findViewById(R.id.password_edit_text);
    mPriceTextView = (TextView) rootView.findViewById(R.id.price_text_view);
    mHeaderTextView = (TextView) rootView.findViewById(R.id.header_text_view);
    mFooterTextView = (TextView) rootView.findViewById(R.id.footer_text_view);

    mHeaderTextView.setText(getString(R.string.mcoin_get_password_header));
    mFooterTextView.setText(getString(R.string.mcoin_get_password_footer));

    // we need to show the price associated with the product
    String purchaseValue = null;
    String mcc = null;
    // Appending the id to the content URI selects the single workflow row, and only the two
    // columns the price needs are requested.
    Cursor cursor = getActivity().getContentResolver().query(
        ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
        new String[] {
            Contract.Workflow.PURCHASE_VALUE,
            Contract.Workflow.COUNTRY_MCC
        }, null, null, Contract.Workflow.SORT_ORDER_DEFAULT);
    // If no row matches, both values stay null and are still passed on to getPrice.
    if (cursor.moveToFirst()) {
      purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
      mcc = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_MCC));
    }
    cursor.close();

    mPriceTextView.setText(OperatorCountryMapperUtils.getPrice(getActivity(), mcc, purchaseValue));

    sendPasswordButtonFrameLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The text is read at the moment of the tap, not when the view was built.
        mCallback.onSendClientPasswordClick(passwordEditText.getText().toString());
      }
    });

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written so the restore step in onCreateView can recover the id when the fragment is rebuilt
    // rather than retained.
    outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
  }
}
