package com.jalrenor.labs.spreadsheet;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user why a change was refused. Codes: 1 not every formula could be calculated, 2 a
 * result would be infinite, 3 the formula's values are used by another formula.
 */
final class ErrorNotifier {
    private ErrorNotifier() {}

    static void show(final Context context, final int code) {
        final int message;
        switch (code) {
            case 1:
                message = R.string.error_1;
                break;
            case 2:
                message = R.string.error_2;
                break;
            default:
                message = R.string.error_3;
                break;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
