package com.jalrenor.labs.spreadsheet;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success, the
 * helper's own codes are negative) and a message.
 */
public final class BillingResult {
    final int response;
    final String message;

    public BillingResult(final int response, final String message) {
        this.response = response;
        this.message = message;
    }

    public final boolean isSuccess() {
        return response == 0;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public final String toString() {
        return message + " (response " + response + ": " + BillingHelper.getResponseDesc(response) + ")";
    }
}
