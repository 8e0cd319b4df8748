/*
 * A LinearLayout that, when hidden, fades out before it disappears instead of vanishing at once.
 * The hidden flag links setVisibility, which chooses between starting the fade and applying the
 * visibility directly, with the animation listener, which ends the hide with GONE. The same flag
 * drives the saved-state methods, which store a panel caught mid-fade as GONE so that it comes
 * back hidden. The fade length comes from index 0 of the SlidingPanel styleable and defaults to
 * 300 ms.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    /**
     * Set true as soon as a hide is requested, while getVisibility() can still be VISIBLE during
     * the fade.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking layout space after the fade;
            // a panel shown again meanwhile stays shown.
            if (hidden) {
                SlidingPanel.this.setVisibility(GONE);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel,
                0, 0);
        // Index 0 is the duration attribute; if it is absent, the 300 default stays.
        duration = styledAttrs.getInt(0, duration);
        styledAttrs.recycle();

        // One animation is reused for every hide; setDuration overrides whatever length the
        // resource declares.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding a shown panel starts the fade; the listener's GONE at its end lands in the else.
        if (visibility != VISIBLE && !hidden && getVisibility() == VISIBLE) {
            hidden = true;
            startAnimation(fadeAnimation);
        } else {
            // INVISIBLE and GONE both count as hidden, so the listener's later GONE keeps the flag
            // true.
            hidden = visibility != VISIBLE;
            if (!hidden) {
                // Showing the panel stops a fade that is still running.
                clearAnimation();
            }
            super.setVisibility(visibility);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // A fading panel still reports VISIBLE, so the flag is checked first to save it as GONE.
        ss.visibility = hidden ? GONE : getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state having come from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        hidden = ss.visibility != VISIBLE;
        // Goes straight to super so that restoring never replays the fade.
        super.setVisibility(ss.visibility);
    }

    /**
     * Carries the visibility on top of the parent view state; the Parcel constructor reads the int
     * in the same order that writeToParcel writes it.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
