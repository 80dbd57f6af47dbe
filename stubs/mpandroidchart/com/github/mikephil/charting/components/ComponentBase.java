// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** What axes and legend share: whether they are drawn, and their text. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /** @param size in dp, kept within 6..24 */
    public void setTextSize(float size) {
        textSize = Math.max(6f, Math.min(24f, size));
    }

    public float getTextSize() {
        return textSize;
    }
}
