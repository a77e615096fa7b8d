/*
 * Tints the first layer of a layer stack by checked state: checked gives the positive colour at
 * full opacity, and any other state gives the negative colour at alpha 120. Solid colour layers
 * are recoloured directly, while other drawables get a SRC_ATOP colour filter. An optional
 * TextView, set with setTextView, gets the opposite colour for each state handled.
 */
package com.branonex.notemate.selector;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.TextView;

public class StateDrawable extends LayerDrawable {

    private int positiveColor = Color.argb(255, 157, 194, 105);
    private int negativeColor = Color.argb(255, 112, 112, 112);
    private Drawable drawable;
    private TextView textView;

    public StateDrawable(Drawable[] layers, int positiveColor) {
        super(layers);
        // Layers must be non-empty and only index 0 is tinted; mutate keeps the tint from reaching
        // other drawables that share its constant state.
        drawable = layers[0];
        drawable.mutate();
        // A zero argument, which is transparent black, keeps the default colour.
        if (positiveColor != 0) {
            this.positiveColor = positiveColor;
        }
    }

    public StateDrawable(Drawable[] layers, int positiveColor, int negativeColor) {
        super(layers);
        drawable = layers[0];
        drawable.mutate();
        if (positiveColor != 0) {
            this.positiveColor = positiveColor;
        }
        if (negativeColor != 0) {
            this.negativeColor = negativeColor;
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        if (stateSet == null) {
            return false;
        }
        // Each entry overwrites the previous one, so the last entry decides: {state_checked,
        // state_enabled} ends negative. An empty array changes nothing.
        for (int state : stateSet) {
            if (state == android.R.attr.state_checked) {
                if (drawable instanceof ColorDrawable) {
                    drawable.setAlpha(255);
                    ((ColorDrawable) drawable).setColor(positiveColor);
                } else {
                    // SRC_ATOP keeps the drawable's own shape and transparency and replaces only
                    // its colour.
                    drawable.setColorFilter(positiveColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setAlpha(255);
                }
            } else {
                if (drawable instanceof ColorDrawable) {
                    // The colour first: setColor resets the alpha to the colour's own.
                    ((ColorDrawable) drawable).setColor(negativeColor);
                    drawable.setAlpha(120);
                } else {
                    drawable.setAlpha(120);
                    drawable.setColorFilter(negativeColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            textViewStateChange(state);
        }
        return super.onStateChange(stateSet);
    }

    private void textViewStateChange(int state) {
        if (textView == null) {
            return;
        }
        if (state == android.R.attr.state_checked) {
            // The text is inverted against the layer: a checked layer gets negative text.
            textView.setTextColor(negativeColor);
        } else {
            textView.setTextColor(positiveColor);
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

}
