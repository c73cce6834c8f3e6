/*
 * Receives each ValueAnimator frame update and takes no action on any of them.
 */
package com.belnorex.patternlock;

import android.animation.ValueAnimator;

class PatternAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }
}
