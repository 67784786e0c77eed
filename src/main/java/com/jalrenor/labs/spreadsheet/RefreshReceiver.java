/*
 * Forwards every broadcast it receives to the listener's onRefresh, ignoring the intent's
 * contents. A null listener makes it do nothing.
 */
package com.jalrenor.labs.spreadsheet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RefreshReceiver extends BroadcastReceiver {

	private final OnRefreshListener listener;

	public RefreshReceiver(final OnRefreshListener listener) {
		this.listener = listener; 
	}

	public interface OnRefreshListener {
	    void onRefresh();
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
	    if (listener != null) {
	    	listener.onRefresh();
	    }
	}
}
