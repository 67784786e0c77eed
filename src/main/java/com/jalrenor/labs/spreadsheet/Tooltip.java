package com.jalrenor.labs.spreadsheet;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * A tip that a TooltipLayout holds over its content, placed next to the view it is bound to and
 * kept there on every draw.
 */
public final class Tooltip extends TextView implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {

    public interface TooltipClickListener {
        void onTooltipClicked();
    }

    private View target;
    private boolean animationEnabled;
    private boolean removeOnTouch = true;
    private TooltipClickListener clickListener;

    public Tooltip(final Context context) {
        super(context);
        final int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(0xEE303030);
        setOnClickListener(this);
    }

    /**
     * Takes the anchor's text, colour and animation, and the view to sit next to.
     */
    public final void bind(final TooltipAnchor anchor, final View view) {
        setText(anchor.text);
        setTextColor(anchor.textColor);
        animationEnabled = anchor.animationEnabled;
        target = view;
    }

    public final void setOnTouchRemove(final boolean remove) {
        removeOnTouch = remove;
    }

    public final void setOnToolTipViewClickedListener(final TooltipClickListener listener) {
        clickListener = listener;
    }

    /**
     * Takes the tooltip out of its layout.
     */
    public final void remove() {
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    public final void onClick(final View v) {
        if (removeOnTouch) {
            remove();
        }
        if (clickListener != null) {
            clickListener.onTooltipClicked();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
        if (animationEnabled) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Moves the tooltip below its view, kept inside the layout's width.
     */
    @Override
    public final boolean onPreDraw() {
        final ViewGroup layout = (ViewGroup) getParent();
        if (layout != null && target.isShown()) {
            final Rect rect = new Rect();
            target.getDrawingRect(rect);
            layout.offsetDescendantRectToMyCoords(target, rect);
            setTranslationX(Math.max(0, Math.min(rect.left, layout.getWidth() - getWidth())));
            setTranslationY(rect.bottom);
        }
        return true;
    }
}
