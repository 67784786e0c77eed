/*
 * Loads one workbook's formula rows as a cursor on a background thread, ordered by f_weight. Each
 * of the three variable columns is replaced by the v_value of the vars row it references.
 */
package com.jalrenor.labs.spreadsheet;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

public final class FormulaCursorLoader extends CursorLoader {

	private final FormulaDatabase store;
	private final long workbookId;
	
	public FormulaCursorLoader(Context context, FormulaDatabase store, long workbookId) {
		super(context);
        this.store = store; 
        this.workbookId = workbookId;
	}

    @Override
    public final Cursor loadInBackground() {

		final StringBuilder buffer = new StringBuilder();
		// The variable columns keep their id names but hold values. The select order of id,
		// operation, comment, a, b and result is the column order that the list's view binder
		// reads.
		buffer.append("select f._id, ").append("f.f_operation, ").append("f.f_comment, ")
				.append("(select v.v_value from vars v where v._id = f.f_variable_a_id) f_variable_a_id, ")
				.append("(select v.v_value from vars v where v._id = f.f_variable_b_id) f_variable_b_id, ")
				.append("(select v.v_value from vars v where v._id = f.f_result_id) f_result_id")
				.append(" from formula f ")
				.append("where f.f_workbook_id = ").append(workbookId).append(" ")
				.append("order by f_weight");
		return store.db.rawQuery(buffer.toString(), null);
    	
    }

}
