package com.jalrenor.labs.spreadsheet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it in its JSON data.
 */
public final class Purchase {
    final String sku;

    Purchase(final String json) throws JSONException {
        this.sku = new JSONObject(json).getString("productId");
    }
}
