package com.jalrenor.labs.spreadsheet;

/**
 * Listener with no-op callbacks, so subclasses override only what they need.
 */
public abstract class EmptyListenerAdapter implements TooltipListenerHolder.TooltipVisibilityListener {
    /**
     * Both callbacks do nothing, so a subclass may override either one alone.
     */
    @Override
    public void onTooltipShown(final TooltipListenerHolder tooltip) {
    }

    @Override
    public void onTooltipHidden(final TooltipListenerHolder tooltip) {
    }
}
