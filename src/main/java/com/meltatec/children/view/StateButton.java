/*
 * Draws the button's background from two rounded GradientDrawables, one for the pressed state and
 * one for all other states, combined in a StateListDrawable. Each colour setter updates its
 * drawable and then rebuilds the whole background, so the first setter call replaces whatever
 * background the layout gave. A colour that was never set stays 0, which as an ARGB int is fully
 * transparent.
 */
package com.meltatec.children.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose background colour differs while it is pressed. Until a colour is set it keeps
 * the background its layout gives it.
 */
public class StateButton extends AppCompatButton {

    /**
     * These fields only feed the getters; the colour actually drawn is held by the drawables.
     */
    private int normalBackgroundColor;
    private int pressedBackgroundColor;
    private final GradientDrawable normal = new GradientDrawable();
    private final GradientDrawable pressed = new GradientDrawable();

    public StateButton(Context context) {
        super(context);
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getNormalBackgroundColor() {
        return normalBackgroundColor;
    }

    public void setNormalBackgroundColor(int color) {
        normalBackgroundColor = color;
        normal.setColor(color);
        updateBackground();
    }

    public int getPressedBackgroundColor() {
        return pressedBackgroundColor;
    }

    public void setPressedBackgroundColor(int color) {
        pressedBackgroundColor = color;
        pressed.setColor(color);
        updateBackground();
    }

    private void updateBackground() {
        // The corner radius is 4dp in pixels, for example 12px at density 3.0.
        float radius = getResources().getDisplayMetrics().density * 4;
        normal.setCornerRadius(radius);
        pressed.setCornerRadius(radius);
        StateListDrawable states = new StateListDrawable();
        // Order matters: a StateListDrawable picks the first state set that matches, and the empty
        // set matches everything, so pressed has to be added before normal.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        // A new StateListDrawable is built on every call, while the same two GradientDrawables are
        // reused.
        setBackground(states);
    }
}
