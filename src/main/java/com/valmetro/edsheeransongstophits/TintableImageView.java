/*
 * An ImageView that tints its image with a color state list, either read from index 0 of its
 * TintableImageView styleable or set in code. The list and the blend mode, SRC_IN by default, are
 * kept in fields. The color for the current drawable state is applied as a color filter when
 * attributes load, on each drawable state change when the list is stateful, and through
 * setImageTint.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has one color, so state changes can skip re-tinting.
        if (tintList != null && tintList.isStateful()) {
            this.applyTint();
        }
    }

    public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        if (tintList != null) {
            // A state that the list doesn't match yields 0, a fully transparent color.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null tint removes the filter, and later state changes add none back.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }


    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            // Without a context, no attributes are read and the image stays untinted.
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource reference goes through AppCompatResources; otherwise a literal color
                // is read directly from index 0.
                int tintResId = a.getResourceId(0, 0);
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // leave the image untinted if the tint resource can't be loaded
        }
    }
}
