package com.jalrenor.labs.spreadsheet;

import android.view.View;

import java.io.Serializable;

public final class FormulaTag implements Serializable {
	boolean source = false;
	FormulaTag reference;
	final long formulaId;
	final String column;
	View view;

	public FormulaTag(long formulaId, String column) {
		this.formulaId = formulaId;
		this.column = column;
	}

	/**
	 * Equality uses only formulaId and column; source, reference and view are ignored. null or a
	 * non-FormulaTag gives false through the catch.
	 */
	@Override
	public final boolean equals(final Object o) {
		try {
			final FormulaTag comparee = (FormulaTag) o;
			return comparee.formulaId == formulaId && comparee.column.equals(column);
		} catch (Throwable e) {
			return false;
		}
	}
}
