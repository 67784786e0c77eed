/*
 * Shows a dialog that cannot be cancelled, offering a premium purchase with buy and later buttons.
 * Buy calls the listener given to the constructor, and either button then dismisses the dialog.
 */
package com.jalrenor.labs.spreadsheet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public final class PremiumDialog extends DialogFragment implements View.OnClickListener {

    public interface PremiumDialogListener {
        void onBuyPremium();
    }

    public PremiumDialog() {}

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private PremiumDialogListener listener;

    public PremiumDialog(PremiumDialogListener listener) {
        this.listener = listener;
    }

    @Override final public void onClick(View v) {
        switch (v.getId()) {
            // Falls through to the dismiss after notifying the listener, so buying also closes the
            // dialog.
            case R.id.btn_buy_premiun:
                listener.onBuyPremium();
            case R.id.btn_later:
            default:
                dismiss();
        }
    }

    @Override final public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Very important to enable retaining
        setRetainInstance(true);
    }

    // Inflate the layout for this fragment
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(this.getActivity().getString(R.string.menu_why_premium));
        // inflate fragment view
        View view = inflater.inflate(R.layout.dialog_premium, container, false);
        Button buyBtn = (Button) view.findViewById(R.id.btn_buy_premiun);
        Button laterBtn = (Button) view.findViewById(R.id.btn_later);

        buyBtn.setOnClickListener(this);
        laterBtn.setOnClickListener(this);
        // With cancelling turned off, the two buttons are the only way to close the dialog.
        this.setCancelable(false);
        // return loaded view
        return view;
    }

    @Override final public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
