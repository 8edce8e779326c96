package com.fenvevo.merchant.ui.animations;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Card-flip transitions between the pages of a ViewAnimator: the shown page folds away to a line
 * along its vertical axis, then the next page unfolds from it.
 */
public class AnimationFactory {

    private static final long FLIP_HALF_DURATION_MS = 200;

    /**
     * The side the shown page folds towards.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Flips to the animator's next page, wrapping from the last page to the first, so with two
     * pages each call turns the card over.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        // The page folds onto the edge it moves towards, and the next one unfolds from the
        // opposite edge.
        float foldPivot = direction == FlipDirection.LEFT_RIGHT ? 1f : 0f;

        Animation outAnimation = new ScaleAnimation(1f, 0f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, foldPivot, Animation.RELATIVE_TO_SELF, 0.5f);
        outAnimation.setDuration(FLIP_HALF_DURATION_MS);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        Animation inAnimation = new ScaleAnimation(0f, 1f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 1f - foldPivot, Animation.RELATIVE_TO_SELF, 0.5f);
        inAnimation.setDuration(FLIP_HALF_DURATION_MS);
        // The new page starts unfolding once the old one is gone.
        inAnimation.setStartOffset(FLIP_HALF_DURATION_MS);
        inAnimation.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(outAnimation);
        viewAnimator.setInAnimation(inAnimation);
        viewAnimator.showNext();
    }
}
