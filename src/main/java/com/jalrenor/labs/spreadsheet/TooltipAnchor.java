package com.jalrenor.labs.spreadsheet;

/**
 * Style of a tooltip: its text, text colour, fade-in and where it sits next to its view.
 */
public final class TooltipAnchor {
    /**
     * BOTTOM places the tooltip below the view it is bound to.
     */
    public enum Gravity {
        BOTTOM
    }

    int textColor;
    boolean animationEnabled;
    Gravity gravity;
    /**
     * String resource shown by the tooltip.
     */
    int text;

    public final void setText(final int resId) {
        text = resId;
    }
}
