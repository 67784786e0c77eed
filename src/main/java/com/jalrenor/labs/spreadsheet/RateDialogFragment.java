/*
 * Handles the three buttons of a rating prompt, and every press ends by finishing the host
 * activity, which must be an ActivityMain. Rating and declining both call markRated, and rating
 * also opens the store page for this package. "Remind me" only closes.
 */
package com.jalrenor.labs.spreadsheet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class RateDialogFragment extends Fragment implements View.OnClickListener {

	@Override
	public final void onClick(final View v) {

		Intent intent;

		switch (v.getId()) {
			case R.id.btn_dont_ask:
				((ActivityMain) getActivity()).markRated();
				break;
			case R.id.btn_rate:
				((ActivityMain) getActivity()).markRated();
 
				intent = new Intent(Intent.ACTION_VIEW);
				// The market scheme opens the store listing for this app's package name.
				intent.setData(Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					// Without an app store the app still closes.
				}
				break;
			case R.id.btn_remind_me:
				break;
			default:
				break;
		}
		// Runs for every button, including after a failed store launch.
		getActivity().finish();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_rate, container, false);
		v.findViewById(R.id.btn_rate).setOnClickListener(this);
		v.findViewById(R.id.btn_dont_ask).setOnClickListener(this);
		v.findViewById(R.id.btn_remind_me).setOnClickListener(this);
		return v;
	}

}
