package com.prilaro.mcoin.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An {@link Animation} with a variable height.
 */
public class ResizeHeightAnimation extends Animation {
    private static final int DEFAULT_ANIMATION_DURATION_IN_MILLISECONDS = 250;

    private       View mView;
    private final int  mTargetHeight;
    private final int  mStartHeight;

    /**
     * Constructs a resize height animation with a target height of
     * {@link ResizeHeightAnimation#mTargetHeight}.
     * 
     * @param view {@link View} to animate
     * @param targetHeight target height of {@code view}
     */
    public ResizeHeightAnimation(View view, int targetHeight) {
        mView         = view;
        mTargetHeight = targetHeight;
        // The start height is read once, here, so the view must already be laid out. A view that
        // has not been measured yet reports 0, and the animation then grows from 0.
        mStartHeight  = view.getHeight();
        
        setDuration(DEFAULT_ANIMATION_DURATION_IN_MILLISECONDS);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear step from the start height to the target. For example, start 100, target 300 and
        // interpolatedTime 0.5 give 200. The cast truncates toward zero.
        int newHeight = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        mView.getLayoutParams().height = newHeight;
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
