/*
 * Shows one workflow's product name, price and optional collapsible description, read from the
 * content provider, and passes buy clicks to the host activity. onAttach binds the host as
 * OnBuyProductListener, onCreate reads the workflow id from the arguments, and onCreateView
 * queries the workflow row, fills the views and wires two click listeners and a one-shot layout
 * listener. The layout listener measures the description's full height, then either collapses the
 * text to zero height or turns the arrow to its expanded pose. The toggle listener animates
 * between zero and that stored height. The expanded flag and workflow id go through the saved
 * state bundle, so a recreated view comes back in the same state.
 */
package com.prilaro.mcoin.fragment.mo;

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

/**
 * Fragment which lets the user check the product's details before he buy it. Also, it allows him to buy the product.
 */
public class MOProductDescriptionFragment extends CustomAnimationFragment {

    /**
     * The app's logs tag.
     */
    public static final String TAG = MOProductDescriptionFragment.class.getSimpleName();

    /**
     * The callback notified when the buy button is clicked.
     */
    private OnBuyProductListener mCallback;

    /**
     * The text view with product description.
     */
    private TextView mProductDescriptionTextView;

    /**
     * The frame layout for "BUY" button.
     */
    private FrameLayout mBuyProductButtonFrameLayout;

    /**
     * The arrow pointing to description, for states.
     */
    private ImageView mToggleProductDescriptionImageView;

    /**
     * Slides in from the right when pushed; CustomAnimationFragment picks this pair or the pop
     * pair depending on its popping flag.
     */
    @Override
    public int getEnterAnimation() {
        return R.anim.slide_in_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_left;
    }

    /**
     * The pop pair uses platform resources and mirrors the forward pair: the view enters from the
     * left and leaves to the right when coming back through the back stack.
     */
    @Override
    public int getEnterPopAnimation() {
        return android.R.anim.slide_in_left;
    }

    @Override
    public int getExitPopAnimation() {
        return android.R.anim.slide_out_right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time, so a host that does not implement OnBuyProductListener
        // crashes here rather than on the first buy click; the rethrown exception names the
        // activity.
        try {
            mCallback = (OnBuyProductListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement OnBuyProductListener");
        }
    }

    /**
     * Called by activity in order to create a new instance of this fragment.
     *
     * @param currentWorkflowId The current workflow id.
     * @return A newly created instance of this fragment.
     */
    public static MOProductDescriptionFragment newInstance(long currentWorkflowId) {
        // The workflow id travels in the arguments bundle, which the framework keeps with the
        // fragment, so onCreate can read it back after the fragment is recreated.
        MOProductDescriptionFragment fragment = new MOProductDescriptionFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(Extra.CURRENT_WORKFLOW_ID, currentWorkflowId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The current workflow's ID.
     */
    private long mCurrentWorkflowId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as mIsProductDescriptionExpanded on the same
        // object across configuration changes, and onCreate is not called again for it, so the
        // argument read below runs once per instance.
        setRetainInstance(true);
        mCurrentWorkflowId = getArguments().getLong(Extra.CURRENT_WORKFLOW_ID);
    }

    /**
     * True is product description is opened, false otherwise.
     */
    private boolean mIsProductDescriptionExpanded;

    /**
     * The height of the product's description text view in pixels.
     */
    private int mProductDescriptionTextViewHeight;

    /**
     * The text view with price.
     */
    private TextView mPriceTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mo_product_description, container, false);

        if (savedInstanceState != null) {
            // The saved value replaces the one from the arguments; a bundle without the key yields
            // 0.
            mCurrentWorkflowId = savedInstanceState.getLong(Extra.CURRENT_WORKFLOW_ID, 0);
            // Restores whether the description was open, so the layout listener below can reopen
            // it without animation.
            mIsProductDescriptionExpanded = savedInstanceState.getBoolean(Extra.IS_PRODUCT_DESCRIPTION_VISIBLE);
        }

        // set references to views and listeners
        mProductDescriptionTextView = (TextView) rootView.findViewById(R.id.product_description_text_view);
        mBuyProductButtonFrameLayout = (FrameLayout) rootView.findViewById(R.id.buy_product_button_frame_layout);
        mToggleProductDescriptionImageView = (ImageView) rootView.findViewById(R.id.toggle_product_description_image_view);
        LinearLayout toggleProductDescriptionRelativeLayout = (LinearLayout) rootView.findViewById(R.id.toggle_product_description_relative_layout);
        TextView productNameTextView = (TextView) rootView.findViewById(R.id.header_text_view);
        mPriceTextView = (TextView) rootView.findViewById(R.id.price_text_view);

        // These stay null when the workflow row is missing, and are then passed on unchanged.
        String productName = null;
        String productDescription = null;
        String purchaseValue = null;
        String mcc = null;

        // get product description
        Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(Contract.Workflow.CONTENT_URI, mCurrentWorkflowId),
                new String[]{Contract.Workflow.PRODUCT_DESCRIPTION, Contract.Workflow.PRODUCT_NAME, Contract.Workflow.PURCHASE_VALUE, Contract.Workflow.COUNTRY_MCC},
                null, null, Contract.Workflow.SORT_ORDER_DEFAULT);

        // Only the first row is read; the URI addresses a single workflow by id.
        if (cursor.moveToFirst()) {
            productName = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_NAME));
            productDescription = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PRODUCT_DESCRIPTION));
            purchaseValue = cursor.getString(cursor.getColumnIndex(Contract.Workflow.PURCHASE_VALUE));
            mcc = cursor.getString(cursor.getColumnIndex(Contract.Workflow.COUNTRY_MCC));
        }
        // Closed before any view work, because the values are already copied into locals.
        cursor.close();
        // The header joins the name and the price string: for name "Gold" and a getPrice result
        // "P" it reads "Gold (P)". The same getPrice result is shown again in mPriceTextView
        // below.
        productNameTextView.setText(productName + " ("+OperatorCountryMapperUtils.getPrice(getActivity(), mcc,purchaseValue)+")");

        // fill product description
        if (productDescription != null) {
            mProductDescriptionTextView.setText(productDescription);

            // set product description expander listener
            final int animationDuration = 250;
            // The toggle listener is set only when there is a description; without one, clicking
            // the row does nothing.
            toggleProductDescriptionRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag flips on every click and is what gets saved, but the branch below
                    // is chosen by the view's current height, not by the flag.
                    mIsProductDescriptionExpanded = !mIsProductDescriptionExpanded;

                    // Height 0 is the collapsed marker, set either by the layout listener or by a
                    // shrink.
                    if (mProductDescriptionTextView.getHeight() == 0) {
                        // expand
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                        // The target is the full height measured once in the layout listener; if
                        // that listener had not run yet, the target would be 0.
                        ResizeHeightAnimation resizeHeightAnimation = new ResizeHeightAnimation(mProductDescriptionTextView, mProductDescriptionTextViewHeight);

                        AnimationSet animationSet = new AnimationSet(true);    // interpolator shared across animations, run in parallel
                        animationSet.addAnimation(resizeHeightAnimation);
                        animationSet.addAnimation(alphaAnimation);
                        // Fill after keeps the end state of the set, so the text does not snap
                        // back to transparent when the animation ends.
                        animationSet.setFillAfter(true);
                        // A duration set on the set applies to both children, so the height change
                        // and the fade run together for 250 ms.
                        animationSet.setDuration(animationDuration);
                        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        mProductDescriptionTextView.startAnimation(animationSet);

                        // animate the icon
                        final RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // The arrow turns 180 degrees around its own center (0.5 of its width and
                        // height). Fill after keeps it turned, since the view's rotation property
                        // is never changed.
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        rotateAnimation.setDuration(animationDuration);
                        mToggleProductDescriptionImageView.startAnimation(rotateAnimation);
                    } else {
                        // shrink
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

                        // Shrinking targets height 0, which is the collapsed marker the click
                        // branch tests on the next click.
                        ResizeHeightAnimation resizeHeightAnimation = new ResizeHeightAnimation(mProductDescriptionTextView, 0);
                        AnimationSet animationSet = new AnimationSet(true);    // interpolator shared across animations, run in parallel
                        animationSet.addAnimation(resizeHeightAnimation);
                        animationSet.addAnimation(alphaAnimation);
                        animationSet.setFillAfter(true);
                        animationSet.setDuration(animationDuration);
                        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        mProductDescriptionTextView.startAnimation(animationSet);

                        // animate the icon
                        final RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // The rotation runs from 180 back to 0, so the arrow returns to its
                        // resting pose along with the collapse.
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        rotateAnimation.setDuration(animationDuration);
                        mToggleProductDescriptionImageView.startAnimation(rotateAnimation);
                    }
                }
            });
        } else {
            // hide description text view and toggle description image view
            mProductDescriptionTextView.setVisibility(View.GONE);
            // Both the text and the arrow are hidden; the toggle row stays visible but has no
            // click listener.
            mToggleProductDescriptionImageView.setVisibility(View.GONE);
        }

        // if description was expanded, set it expanded again
        ViewTreeObserver productDescriptionTextViewTreeObserver = mProductDescriptionTextView.getViewTreeObserver();
        // The listener runs on the first layout pass, when the text view has been measured at its
        // natural height.
        productDescriptionTextViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16, so older versions need the
                // deprecated name. Removing the listener first makes it run once, so a later
                // layout at height 0 cannot overwrite the stored full height.
                if (Build.VERSION.SDK_INT < 16) {
                    mProductDescriptionTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mProductDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Measured before collapsing, so it holds the full text height used as the expand
                // target: a description measured at 120 px expands back to 120 px.
                mProductDescriptionTextViewHeight = mProductDescriptionTextView.getMeasuredHeight();
                if (mIsProductDescriptionExpanded) {
                    // rotate the icon to the expanded state without animating
                    final RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    // Duration 0 applies the 180-degree pose at once, matching a text view that is
                    // left at full height in this branch.
                    rotateAnimation.setDuration(0);
                    mToggleProductDescriptionImageView.startAnimation(rotateAnimation);
                } else {
                    // set collapsed
                    mProductDescriptionTextView.getLayoutParams().height = 0;
                }

                // Needed so the height of 0 written into the layout params takes effect; changing
                // the params alone does not start a new layout.
                mProductDescriptionTextView.requestLayout();
            }
        });

        // display price
        mPriceTextView.setText(OperatorCountryMapperUtils.getPrice(getActivity(), mcc,purchaseValue));


        // The buy click goes straight to the host; this fragment sends no request itself.
        mBuyProductButtonFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onMOBuyProductButtonClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView when the view is recreated.
        outState.putLong(Extra.CURRENT_WORKFLOW_ID, mCurrentWorkflowId);
        outState.putBoolean(Extra.IS_PRODUCT_DESCRIPTION_VISIBLE, mIsProductDescriptionExpanded);
    }

    /**
     * The listener which is notified when the user wants to buy the MO product.
     */
    public interface OnBuyProductListener {

        /**
         * Called when the buy button is clicked.
         */
        void onMOBuyProductButtonClicked();
    }
}
