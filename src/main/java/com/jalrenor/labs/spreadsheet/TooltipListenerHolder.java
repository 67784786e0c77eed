package com.jalrenor.labs.spreadsheet;

/**
 * Holds the callbacks told when a tooltip is shown or hidden.
 */
public interface TooltipListenerHolder {
    interface TooltipVisibilityListener {
        void onTooltipShown(TooltipListenerHolder tooltip);

        void onTooltipHidden(TooltipListenerHolder tooltip);
    }
}
