/*
 * Shows a product's name, price and description for one workflow row, with a tappable toggle that
 * expands or collapses the description, and a buy button. onCreateView queries the workflow row
 * for four columns, fills the header as "name (price)", and, when a description exists, installs
 * the toggle handler. A one-shot global layout listener measures the description's full height
 * before any collapse and stores it in mProductDescriptionTextViewHeight. It then either sets the
 * height to 0 or leaves it full and shows the arrow rotated. The toggle handler animates between 0
 * and that stored height, and the expanded flag is saved so the arrow and height match after the
 * fragment is rebuilt.
 */
package com.prilaro.mcoin.fragment.mt;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaro.mcoin.R;
import com.prilaro.mcoin.animation.ResizeHeightAnimation;
import com.prilaro.mcoin.extra.Extra;
import com.prilaro.mcoin.fragment.base.CustomAnimationFragment;
import com.prilaro.mcoin.provider.Contract;
import com.prilaro.mcoin.utils.OperatorCountryMapperUtils;

public class MTProductDescriptionFragment extends CustomAnimationFragment {

  public static final String TAG = MTProductDescriptionFragment.class.getSimpleName();

  private long mCurrentWorkflowId;
  /**
   * Full measured height of the description, taken on its first layout pass; the expand animation
   * resizes back to this value.
   */
  private int mProductDescriptionTextViewHeight;
  /**
   * Toggled on every tap and saved to state; on a fresh view it decides whether the first layout
   * collapses the description.
   */
  private boolean mIsProductDescriptionExpanded;
  private TextView mProductDescriptionTextView;
  private ImageView mToggleProductDescriptionImageView;
  private FrameLayout mContinueProductButtonFrameLayout;
  /**
   * The host activity, which must implement OnBuyProductListener; the buy button calls it.
   */
  private OnBuyProductListener mCallback;

  // Container Activity must implement this interface
  public interface OnBuyProductListener {
    public void onMTBuyProductButtonClicked();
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
      // Failing here at attach time gives a clear message instead of an error on the first buy
      // tap.
      mCallback = (OnBuyProductListener) activity;
    } catch(ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnBuyProductListener");
    }
  }

  /**
   * The id is stored in the arguments so it survives the framework re-creating the fragment.
   */
  public static MTProductDescriptionFragment newInstance(long currentWorkflowId) {
    MTProductDescriptionFragment fragment = new MTProductDescriptionFragment();

    Bundle args = new Bundle();
    args.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With the instance retained, the measured height and expanded flag stay in memory across
    // configuration changes.
    setRetainInstance(true);

    mCurrentWorkflowId = getArguments().getLong(
        Extra.CURRENT_WORKFLOW_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_mt_product_description, container, false);

    // Both the id and the expanded flag come back from saved state; if the flag's key is absent,
    // getBoolean gives false, so the description starts collapsed.
    if (savedInstanceState != null) {
      // Restore the current workflow id and the description state.
      mCurrentWorkflowId = savedInstanceState.getLong(
          Extra.CURRENT_WORKFLOW_ID, 0);
      mIsProductDescriptionExpanded = savedInstanceState.getBoolean(
          Extra.IS_PRODUCT_DESCRIPTION_VISIBLE);
    }

    // get references and setup the UI
    mProductDescriptionTextView = (TextView) rootView.findViewById(R.id.product_description_text_view);
    mContinueProductButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.buy_product_button_frame_layout);
    mToggleProductDescriptionImageView = (ImageView) rootView.findViewById(R.id.toggle_product_description_image_view);
    LinearLayout toggleProductDescriptionRelativeLayout = (LinearLayout) rootView.findViewById(R.id.toggle_product_description_relative_layout);
    TextView productNameTextView = (TextView) rootView.findViewById(R.id.header_text_view);

    // get the product name, description, value and country mcc from the database
    String productName = null;
    // All four stay null when the query finds no row; string concatenation then puts the word null
    // into the header.
    String productDescription = null;
    String purchaseValue = null;
    String mcc = null;

    // Selects the single row by id and reads every field the header and description need in one
    // query.
    Cursor cursor = getActivity().getContentResolver().query(
        ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
        new String[] {
            Contract.Workflow.PRODUCT_DESCRIPTION,
            Contract.Workflow.PRODUCT_NAME,
            Contract.Workflow.PURCHASE_VALUE,
            Contract.Workflow.COUNTRY_MCC
        }, null, null, Contract.Workflow.SORT_ORDER_DEFAULT);
    if (cursor.moveToFirst()) {
      productName = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_NAME));
      productDescription = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_DESCRIPTION));
      purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
      mcc = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_MCC));
    }
    // The cursor is closed before any view is filled, since all values are already copied into
    // locals.
    cursor.close();

    // populate the views
    productNameTextView.setText(productName + " (" + OperatorCountryMapperUtils.getPrice(getActivity(), mcc, purchaseValue) + ")");
    
    // The toggle handler is installed only when there is a description; otherwise both the text
    // and the arrow are removed from the layout and taps on the toggle row do nothing.
    if (productDescription != null) {
      mProductDescriptionTextView.setText(productDescription);

      // animation time ms
      final int animationDuration = 250;

      // The flag is flipped first, but the branch below is chosen from the view's current height,
      // so the animation always follows what is on screen.
      toggleProductDescriptionRelativeLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // flip the boolean so we know what we're doing
          mIsProductDescriptionExpanded = !mIsProductDescriptionExpanded;

          // Height 0 means the view is collapsed. Example: with a measured height of 120, a tap
          // while collapsed resizes 0 to 120 and fades 0 to 1 over 250 ms; the next tap finds 120,
          // which is not 0, and resizes back to 0.
          if (mProductDescriptionTextView.getHeight() == 0) {
            // we are not expanded currently so we should expand
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            // Targets the height stored by the layout listener, so expanding before that first
            // layout would aim at 0.
            ResizeHeightAnimation resizeHeightAnimation = new ResizeHeightAnimation(
                mProductDescriptionTextView, mProductDescriptionTextViewHeight);

            // Passing true makes both child animations share the set's interpolator and duration
            // set below.
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(resizeHeightAnimation);
            animationSet.addAnimation(alphaAnimation);

            // Fill-after keeps the final alpha instead of snapping back to the starting state when
            // the set ends.
            animationSet.setFillAfter(true);
            animationSet.setDuration(animationDuration);
            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

            mProductDescriptionTextView.startAnimation(animationSet);

            // Flips the arrow 180 degrees about its own center to show the expanded state;
            // fill-after holds the rotation.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimation.setDuration(animationDuration);

            mToggleProductDescriptionImageView.startAnimation(rotateAnimation);
          } else {
            // we are expanded currently so we should collapse
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            // Collapsing resizes to a target height of 0, which the next tap detects as collapsed.
            ResizeHeightAnimation resizeHeightAnimation = new ResizeHeightAnimation(
                mProductDescriptionTextView, 0);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(resizeHeightAnimation);
            animationSet.addAnimation(alphaAnimation);

            animationSet.setFillAfter(true);
            animationSet.setDuration(animationDuration);
            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

            mProductDescriptionTextView.startAnimation(animationSet);

            // Turns the arrow back from 180 to 0 degrees in step with the collapse.
            RotateAnimation rotateAnimation = new RotateAnimation(180, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimation.setDuration(animationDuration);

            mToggleProductDescriptionImageView.startAnimation(rotateAnimation);
          }
        }
      });
    } else {
      mProductDescriptionTextView.setVisibility(View.GONE);
      mToggleProductDescriptionImageView.setVisibility(View.GONE);
    }

    // Registered even without a description; this measures the text at full height before the
    // collapsed state sets it to 0.
    ViewTreeObserver productDescriptionTextViewTreeObserver = mProductDescriptionTextView.getViewTreeObserver(); 
    productDescriptionTextViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        // on API level of at least 16, treat differently
        if (Build.VERSION.SDK_INT < 16) {
          // The listener removes itself on the first call, so measurement and the initial collapse
          // run only once per view. Before API 16 only the older removal method exists.
          mProductDescriptionTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          mProductDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        // Read before the height is set to 0, so it records the full height of the laid-out text.
        mProductDescriptionTextViewHeight = mProductDescriptionTextView.getMeasuredHeight();

        if (mIsProductDescriptionExpanded) {
          // show the image view rotated 180 degrees, product description is already handled
          RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
              Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
          // A zero-length rotation with fill-after shows the arrow already turned, matching a
          // description that was left at full height.
          rotateAnimation.setFillAfter(true);
          rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
          rotateAnimation.setDuration(0);

          mToggleProductDescriptionImageView.startAnimation(rotateAnimation);
        } else {
          // collapsed: hide the description by setting its height to 0
          ViewGroup.LayoutParams layoutParams = mProductDescriptionTextView.getLayoutParams();
          // Setting the layout height to 0 collapses the text without animation; the requestLayout
          // call below applies the change.
          layoutParams.height = 0;
        }
        mProductDescriptionTextView.requestLayout();
      }
    });

    mContinueProductButtonFrameLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The buy button only notifies the host; no workflow data is passed with the call.
        mCallback.onMTBuyProductButtonClicked();
      }
    });

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
    // Saved so a rebuilt view can restore the expanded or collapsed state and the matching arrow.
    outState.putBoolean(Extra.IS_PRODUCT_DESCRIPTION_VISIBLE, mIsProductDescriptionExpanded);
  }
}
