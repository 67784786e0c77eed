package com.jalrenor.labs.spreadsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Relative layout that holds tooltips as child views over its content.
 */
public class TooltipLayout extends RelativeLayout {
    public TooltipLayout(final Context context) {
        super(context);
    }

    public TooltipLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TooltipLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates a new tooltip bound to the given anchor and view and adds it to this layout.
     *
     * @param anchor the tooltip anchor
     * @param view the view the tooltip is bound to
     * @return the added tooltip
     */
    public final Tooltip addTooltip(TooltipAnchor anchor, View view) {
        // The tooltip is bound to its anchor and view before it joins the layout; touch removal is
        // turned off for tooltips added here.
        final Tooltip toolTip = new Tooltip(getContext());
        toolTip.bind(anchor, view);
        toolTip.setOnTouchRemove(false);
        addView(toolTip);
        return toolTip;
    }
}
