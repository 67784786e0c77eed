package com.jalrenor.labs.spreadsheet;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the user owns, by sku.
 */
public final class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
}
