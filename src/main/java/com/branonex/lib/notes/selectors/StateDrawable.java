/*
 * Recolors the first layer of a layer drawable on every state change: a checked state gives it the
 * positive color at full opacity, any other state gives it the negative color at alpha 120, and an
 * optional TextView gets the opposite color. The constructors pick the colors, and setTextView
 * attaches the label.
 */
package com.branonex.lib.notes.selectors;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.TextView;

public class StateDrawable extends LayerDrawable {

    private Drawable drawable;

    /**
     * These defaults are kept when a constructor passes 0 for a color.
     */
    private int positiveColor = Color.argb(255, 157, 194, 105);
    private int negativeColor = Color.argb(255, 112, 112, 112);

    private TextView textView;


    public StateDrawable(Drawable[] drawables, int postiveColor) {
        super(drawables);
        this.drawable = drawables[0];
        // Mutating lets the alpha and filter below change this layer without altering drawables
        // that share its state.
        drawable.mutate();
        if (postiveColor != 0) {
            positiveColor = postiveColor;
        }

    }

    public StateDrawable(Drawable[] layers, int postiveColor, int negativeColor) {

        super(layers);
        this.drawable = layers[0];
        drawable.mutate();
        if (postiveColor != 0) {
            this.positiveColor = postiveColor;
        }
        if (negativeColor != 0) {
            this.negativeColor = negativeColor;
        }
    }


    @Override
    protected boolean onStateChange(int[] states) {

        if (states == null) {
            return false;
        }
        // Each entry overwrites the previous one, so the last entry decides the color: for
        // example, {pressed, checked} ends positive.
        for (final int state : states) {
            if (state == android.R.attr.state_checked) {
                // A ColorDrawable is recolored directly, while other drawables get an SRC_ATOP
                // filter that tints only their drawn pixels.
                if (drawable instanceof ColorDrawable) {
                    drawable.setAlpha(255);
                    ((ColorDrawable) drawable).setColor(positiveColor);
                } else {
                    drawable.setColorFilter(positiveColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setAlpha(255);
                }

            } else {
                if (drawable instanceof ColorDrawable) {
                    drawable.setAlpha(120);
                    ((ColorDrawable) drawable).setColor(negativeColor);
                } else {
                    drawable.setAlpha(120);
                    drawable.setColorFilter(negativeColor, PorterDuff.Mode.SRC_ATOP);

                }
            }
            textViewStateChange(state);
        }
        return super.onStateChange(states);
    }


    /**
     * Checked text takes the negative color, the reverse of the layer, and nothing happens until
     * setTextView is called.
     */
    private void textViewStateChange(int state) {
        if (textView == null) {
            return;
        }
        if (state == android.R.attr.state_checked) {
            textView.setTextColor(negativeColor);
        } else {
            textView.setTextColor(positiveColor);
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }



    /**
     * Returning true makes the framework deliver state changes to onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

}
