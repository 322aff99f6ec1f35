package com.prilaro.mcoin.fragment.base;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.prilaro.mcoin.R;

/**
 * Extendable fragment for workflows.
 */
public abstract class CustomAnimationFragment extends Fragment {

    /**
     * A flag of what type of animation to play next step.
     * Set to true after a regular exit animation, so the next animations are pop animations;
     * cleared after a pop enter animation.
     */
    private boolean mIsPoppingFromBackstack;

    /**
     * The default enter animation when fragment is added to backstack.
     *
     * @return The animation's id.
     */
    public abstract int getEnterAnimation();

    /**
     * The default exit animation when fragment is added to backstack.
     *
     * @return The animation's id.
     */
    public abstract int getExitAnimation();

    /**
     * The default pop enter animation when fragment is removed from backstack.
     *
     * @return The animation's id.
     */
    public abstract int getEnterPopAnimation();

    /**
     * The default pop exit animation when fragment is removed from backstack.
     *
     * @return The animation's id.
     */
    public abstract int getExitPopAnimation();

    /**
     * True if current animation is a pop animation, false otherwise.
     *
     * @return The current flag.
     */
    public boolean getIsPoppingFromBackstack() {
        return mIsPoppingFromBackstack;
    }

    /**
     * Sets current flag.
     *
     * @param isPoppingFromBackstack True if the next animation is a pop animation.
     */
    public void setIsPoppingFromBackstack(boolean isPoppingFromBackstack) {
        mIsPoppingFromBackstack = isPoppingFromBackstack;
    }

    /**
     * True if current view has been destroyed.
     */
    private boolean mViewHasBeenDestroyed;

    /**
     * Every call consumes mViewHasBeenDestroyed. Only the first animation after onDestroyView is
     * affected, and only if it is an enter animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A fragment whose view was recreated while it stays in place enters without animation. It
        // would otherwise replay its slide or fade.
        boolean shouldNoAnimate = enter && mViewHasBeenDestroyed;
        mViewHasBeenDestroyed = false;

        if (shouldNoAnimate) {
            // view was recreated, so enter without animation
            return AnimationUtils.loadAnimation(getActivity(), R.anim.none);
        }

        final Animation animation;
        if (enter) {
            if (mIsPoppingFromBackstack) {
                animation = AnimationUtils.loadAnimation(getActivity(), getEnterPopAnimation());
                // A pop enter ends a back-stack round trip. Clearing the flag here makes the next
                // transition use the forward animations again.
                mIsPoppingFromBackstack = false;
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), getEnterAnimation());
            }
        } else {
            if (mIsPoppingFromBackstack) {
                animation = AnimationUtils.loadAnimation(getActivity(), getExitPopAnimation());
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), getExitAnimation());
                // A forward exit means this fragment went onto the back stack, so its next enter
                // and exit are pops. Example: A exits with slide_out_left, so the flag is set.
                // Back is pressed, A enters with the pop animation, and the flag clears.
                mIsPoppingFromBackstack = true;
            }
        }

        return animation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the next enter animation as belonging to a recreated view, so onCreateAnimation
        // plays R.anim.none for it.
        mViewHasBeenDestroyed = true;
    }
}
