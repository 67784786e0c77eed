/*
 * Carries a BillingResult built from a response code and message. Every constructor funnels to the
 * private two-argument one, which passes the message to Exception and keeps the result in detail.
 */
package com.jalrenor.labs.spreadsheet;

public final class SpreadsheetException extends Exception {
    BillingResult detail;
    public SpreadsheetException(final int response, final String message) {
            this(new BillingResult(response, message));
    }

    public SpreadsheetException(final int response, final String message,
            final Exception cause) {
            this(new BillingResult(response, message), cause);
    }

    private SpreadsheetException(BillingResult detail) {
            this(detail, null);
    }

	private SpreadsheetException(BillingResult detail, Exception cause) {
            super(detail.message, cause);
            this.detail = detail;
    }
}
