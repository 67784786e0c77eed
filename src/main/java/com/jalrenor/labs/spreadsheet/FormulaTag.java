package com.jalrenor.labs.spreadsheet;

import android.view.View;

import java.io.Serializable;

public final class FormulaTag implements Serializable {
	boolean selected = false;
	FormulaTag next;
	final long id;
	final String column;
	View view;

	public FormulaTag(long id, String column) {
		this.id = id;
		this.column = column;
	}

	/**
	 * Equality uses only id and column; selected, next and view are ignored. null or a
	 * non-FormulaTag gives false through the catch.
	 */
	@Override
	public final boolean equals(final Object o) {
		try {
			final FormulaTag comparee = (FormulaTag) o;
			if ((Long.valueOf(String.valueOf(comparee.id)) == id) 
				&& (comparee.column).equals(column)) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
		
		
	}
}
