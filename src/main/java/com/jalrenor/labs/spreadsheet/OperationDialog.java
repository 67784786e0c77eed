/*
 * Shows a dialog of nine operation buttons, each tagged with the same symbol that Formula.compute
 * switches on. The arguments bundle supplies the formula tag under "args_tag", the current symbol
 * under "f_operation" and cancelability under "args_cancelable", and the button for the current
 * symbol is drawn pressed. A click hands the tag and the chosen symbol to the host activity and
 * then dismisses the dialog; a cancel reports onChangeCancelled instead.
 */
package com.jalrenor.labs.spreadsheet;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

final public class OperationDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity must implement this, since onAttach casts it to this interface.
     */
    public interface ChangeOperationDialogListener {
        void onOperationChanged(FormulaTag tag, String operation);
        void onChangeCancelled();
    }

    private FormulaTag tag;
    private String operation;
    private ChangeOperationDialogListener listener;
    /**
     * Mirrors args_cancelable; when false, back presses and outside touches cannot cancel the
     * dialog, so onChangeCancelled is not reached that way.
     */
    private boolean cancelable;

    @Override public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ChangeOperationDialogListener so we can send events to the host
            listener = (ChangeOperationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ChangeOperationDialogListener");
        }
    }

    @Override public final void onCancel(DialogInterface dialog) {
        // Reached only on a cancel, not on the dismiss that follows a button click.
        listener.onChangeCancelled();
    }

    @Override public final void onClick(View v) {
        // The view tag is the operation symbol set in onCreateView, e.g. "%" for the percent
        // button.
        listener.onOperationChanged(tag, (String) v.getTag());
        dismiss();
    }

    /**
     * Retaining keeps this instance, with its tag, operation and listener fields, across
     * configuration changes.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Very important to enable retaining
        setRetainInstance(true);
    }

    // Inflate the layout for this fragment
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get fragment parameters
        Bundle arguments = getArguments();
        // Arguments are read here, so they must be set on the fragment before the dialog is shown.
        this.tag = (FormulaTag) arguments.getSerializable("args_tag");
        this.operation = arguments.getString("f_operation");
        cancelable = arguments.getBoolean("args_cancelable");
        getDialog().setTitle(this.getActivity().getString(R.string.select_function));
        // inflate fragment view
        View view = inflater.inflate(R.layout.dialog_function, container, false);
        Button plus = (Button) view.findViewById(R.id.plus);
        Button minus = (Button) view.findViewById(R.id.minus);
        Button multiply = (Button) view.findViewById(R.id.multiply);
        Button division = (Button) view.findViewById(R.id.division);
        Button percent = (Button) view.findViewById(R.id.percent);
        Button min = (Button) view.findViewById(R.id.min);
        Button max = (Button) view.findViewById(R.id.max);
        Button sqrt = (Button) view.findViewById(R.id.sqrt);
        Button pow = (Button) view.findViewById(R.id.pow);
        // Html renders the power button's label with y as a superscript.
        pow.setText(Html.fromHtml("x<sup>y</sup>"));

        plus.setTag("+");
        minus.setTag("-");
        multiply.setTag("*");
        division.setTag("/");
        percent.setTag("%");
        min.setTag("Min");
        max.setTag("Max");
        sqrt.setTag("√");
        pow.setTag("^");

        // Only highlights the current operation; a symbol that matches no case leaves every button
        // unpressed.
        switch (operation) {
            case "+":
                plus.setPressed(true);
                break;
            case "-":
                minus.setPressed(true);
                break;
            case "*":
                multiply.setPressed(true);
                break;
            case "/":
                division.setPressed(true);
                break;
            case "%":
                percent.setPressed(true);
                break;
            case "Min":
                min.setPressed(true);
                break;
            case "Max":
                max.setPressed(true);
                break;
            case "√":
                sqrt.setPressed(true);
                break;
            case "^":
                pow.setPressed(true);
                break;
        }
        // All nine buttons route through onClick, which tells them apart by their tags.
        plus.setOnClickListener(this);
        minus.setOnClickListener(this);
        multiply.setOnClickListener(this);
        division.setOnClickListener(this);
        percent.setOnClickListener(this);
        min.setOnClickListener(this);
        max.setOnClickListener(this);
        sqrt.setOnClickListener(this);
        pow.setOnClickListener(this);
        this.setCancelable(cancelable);
        // return loaded view
        return view;
    }

    @Override public final void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the destruction of the view
        // from dismissing the dialog, so the dialog can reappear after a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
