/*
 * Stores workbooks, formulas and numeric cells in SQLite and evaluates the formulas. Each formula
 * row points at three vars rows by id, for operand a, operand b and the result. The two *_default
 * columns keep the ids of the formula's own operand cells, so an operand can be redirected to
 * another formula's result and later restored by resetVariables. calculate walks this dependency
 * graph and writes each computed result back into vars, where later formulas can read it. open
 * must run before any other method, since db stays null until then.
 */
package com.jalrenor.labs.spreadsheet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final public class FormulaDatabase {

    /**
     * Joins with ", " and adds no brackets, for use inside SQL in lists: [1, 2, 3] gives "1, 2,
     * 3", and an empty list gives an empty string.
     */
    static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i < values.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Non-static so that onCreate can read the outer context for the workbook name and set the
     * outer created flag.
     */
    final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        /**
         * rawQuery only runs a statement once its cursor is stepped, so moveToFirst is what
         * applies the update; the same pattern recurs in every update and delete below. Rows with
         * workbook id 0 are reassigned to workbook 1.
         */
        private static void fixWorkbookId(SQLiteDatabase db) {
            Cursor cursor = db.rawQuery("update formula set f_workbook_id = 1 where f_workbook_id = 0", null);
            cursor.moveToFirst();
            cursor.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            created = true;
            db.execSQL("create table workbook(_id integer primary key autoincrement, wb_name text not null);");
            db.execSQL("create table formula(_id integer primary key autoincrement, " +
                    "f_workbook_id integer not null, " +
                    "f_weight double not null, " +
                    "f_variable_a_id integer not null, " +
                    "f_variable_a_id_default integer not null, " +
                    "f_operation text not null, " +
                    "f_variable_b_id integer not null, " +
                    "f_variable_b_id_default integer not null, " +
                    "f_result_id integer not null, " +
                    "f_comment text);");
            db.execSQL("create table vars(_id integer primary key autoincrement, v_value double not null);");

            // workbook
            ContentValues workbookContentValues = new ContentValues();
            workbookContentValues.put("wb_name", context.getResources().getString(R.string.workbook) + " 1");
            // The new workbook's id becomes the f_workbook_id of both seed formulas.
            long workbookId = db.insert("workbook", null, workbookContentValues);

            // formula 1

            // variables
            ContentValues formulaAContentValues = new ContentValues();
            // Seed formula 1 is 3 + 4, with its result cell preset to 7 and weight 1; each
            // operand's current id and default id are the same new vars row.
            formulaAContentValues.put("v_value", 3); // f_variable_a_id
            long formulaAId = db.insert("vars", null, formulaAContentValues);

            ContentValues formulaBContentValues = new ContentValues();
            formulaBContentValues.put("v_value", 4); // f_variable_b_id
            long formulaBId = db.insert("vars", null, formulaBContentValues);

            ContentValues formulaResultContentValues = new ContentValues();
            formulaResultContentValues.put("v_value", 7); // f_result_id
            long formulaResultId = db.insert("vars", null, formulaResultContentValues);

            // formula 1 contentValues
            ContentValues formulaContentValues = new ContentValues();
            formulaContentValues.put("f_workbook_id", workbookId);
            formulaContentValues.put("f_weight", 1);
            formulaContentValues.put("f_variable_a_id", formulaAId);
            formulaContentValues.put("f_variable_a_id_default", formulaAId);
            formulaContentValues.put("f_operation", "+");
            formulaContentValues.put("f_variable_b_id", formulaBId);
            formulaContentValues.put("f_variable_b_id_default", formulaBId);
            formulaContentValues.put("f_result_id", formulaResultId);
            db.insert("formula", null, formulaContentValues);

            // formula 2

            // variables
            ContentValues formula2AContentValues = new ContentValues();
            // Seed formula 2 is 5 * 6 = 30 with weight 2, so it orders after formula 1.
            formula2AContentValues.put("v_value", 5); // f_variable_a_id
            long formula2AId = db.insert("vars", null, formula2AContentValues);

            ContentValues formula2BContentValues = new ContentValues();
            formula2BContentValues.put("v_value", 6); // f_variable_b_id
            long formula2BId = db.insert("vars", null, formula2BContentValues);

            ContentValues formula2ResultContentValues = new ContentValues();
            formula2ResultContentValues.put("v_value", 30); // f_result_id
            long formula2ResultId = db.insert("vars", null, formula2ResultContentValues);

            // formula 2 contentValues
            ContentValues formula2ContentValues = new ContentValues();
            formula2ContentValues.put("f_workbook_id", workbookId);
            formula2ContentValues.put("f_weight", 2);
            formula2ContentValues.put("f_variable_a_id", formula2AId);
            formula2ContentValues.put("f_variable_a_id_default", formula2AId);
            formula2ContentValues.put("f_operation", "*");
            formula2ContentValues.put("f_variable_b_id", formula2BId);
            formula2ContentValues.put("f_variable_b_id_default", formula2BId);
            formula2ContentValues.put("f_result_id", formula2ResultId);

            db.insert("formula", null, formula2ContentValues);

            fixWorkbookId(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases created at version 1 or earlier get the same workbook id reassignment;
            // newer ones need no change.
            if (oldVersion <= 1) {
                fixWorkbookId(db);
            }
        }
    }

    SQLiteDatabase db;
    DatabaseHelper helper;

    final Context context;

    public FormulaDatabase(Context context) {
        this.context = context;
    }

    /**
     * Maps a zero-based position in _id order to a workbook id: with ids 1, 3, 4, position 1 gives
     * 3. Returns 0 when the position is past the last workbook.
     */
    public final long workbookIdAt(int sequenceNumber) {
        Cursor cursor = db.rawQuery("select _id from workbook order by _id limit 1 offset " + sequenceNumber, null);
        long workbookId = 0;
        if (cursor.moveToFirst()) {
            workbookId = cursor.getLong(0);
        }
        cursor.close();
        return workbookId;
    }

    /**
     * Passing this to SQLiteOpenHelper sends databases created with an older version through
     * onUpgrade.
     */
    final static int DB_VERSION = 2;

    /**
     * Returns null when no formula has this id.
     */
    public final String getOperation(String formulaId) {
        Cursor cursor = db.rawQuery("select _id, f_operation from formula where _id = " + formulaId, null);
        String operation = null;
        if (cursor.moveToFirst()) {
            operation = cursor.getString(1);
        }
        cursor.close();
        return operation;
    }

    public final String getVariableValue(String formulaId, String column) {
        // column names which formula column holds the vars id, operand or result; the subquery
        // follows that id to the stored number.
        Cursor cursor = db.rawQuery("select f._id, " +
                "(select v.v_value from vars v where v._id = f." + column + ") " +
                column + " from formula f where f._id = " + formulaId
                , null);
        String variableValue = null;
        if (cursor.moveToFirst()) {
            // Converts through double, so a stored 3 comes back as "3.0"; the method returns null
            // when there is no such formula.
            variableValue = String.valueOf(cursor.getDouble(1));
        }
        cursor.close();
        return variableValue;
    }

    /**
     * Opens or creates the database named formulator, running onCreate or onUpgrade as needed.
     */
    public final void open() {
        helper = new DatabaseHelper(context, "formulator");
        db = helper.getWritableDatabase();
    }

    public final void addFormula(long workbookId) {
        double maxWeight = 0;
        // Looks across every workbook, not only workbookId, so the new formula gets a weight above
        // all existing ones: with the two seed formulas the max is 2 and the new weight is 3, and
        // an empty table gives 1.
        Cursor cursor = db.rawQuery("select f_weight from formula order by f_weight desc limit 1", null);
        if (cursor.moveToFirst()) {
            maxWeight = cursor.getDouble(0);
        }
        cursor.close();

        insertFormula(workbookId, maxWeight + 1);
    }

    final void insertFormula(long workbookId, double weight) {
        // The three vars inserts and the formula insert are committed together as one transaction.
        db.beginTransaction();

        // variables
        ContentValues varAcv = new ContentValues();
        // New formulas start as 2 + 2 with result 4, each operand pointing at its own fresh cell.
        varAcv.put("v_value", 2); // f_variable_a_id
        long varAid = db.insert("vars", null, varAcv);

        ContentValues varBcv = new ContentValues();
        varBcv.put("v_value", 2); // f_variable_b_id
        long varBid = db.insert("vars", null, varBcv);

        ContentValues varRcv = new ContentValues();
        varRcv.put("v_value", 4); // f_result_id
        long varRid = db.insert("vars", null, varRcv);

        // contentValues
        ContentValues formulaContentValues = new ContentValues();
        formulaContentValues.put("f_workbook_id", workbookId);
        formulaContentValues.put("f_weight", weight);
        formulaContentValues.put("f_variable_a_id", varAid);
        formulaContentValues.put("f_variable_a_id_default", varAid);
        formulaContentValues.put("f_operation", "+");
        formulaContentValues.put("f_variable_b_id", varBid);
        formulaContentValues.put("f_variable_b_id_default", varBid);
        formulaContentValues.put("f_result_id", varRid);

        db.insert("formula", null, formulaContentValues);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    final void setWeight(String formulaId, double weight) {
        // weight is written into the SQL as Java's decimal text, e.g. 2.5.
        Cursor cursor = db.rawQuery("update formula set f_weight = " + weight + " where _id = " + formulaId, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * value is bound as a parameter. If the column currently points at another formula's result,
     * that shared var is overwritten.
     */
    public final void setVariableValue(String formulaId, String column, String value) {
        // Writes through whatever id the formula's column currently holds, so column must be one
        // of its id columns; for an unknown formula the subquery yields no row and nothing
        // changes.
        Cursor cursor = db.rawQuery("update vars set v_value = ? where _id in (select f." + column + " " +
                "from formula f where f._id = " + formulaId + ")", new String[]{value});
        cursor.moveToFirst();
        cursor.close();
    }

    // calculate formulas; 0 calc ok, 1 recalc needed, 2 wrong calc
    public final int calculate() {
        // inputSet holds the vars ids whose values are known; resultFormulaIds holds the formulas
        // already computed in this run.
        List<String> inputSet = new ArrayList<String>();
        List<String> resultFormulaIds = new ArrayList<String>();
        // get only formula with can_calc (only values, no results in a)
        Cursor cursor = db.rawQuery("select f_variable_a_id from formula where f_variable_a_id = f_variable_a_id_default", null);
        if (cursor.moveToFirst()) {
            do {
                inputSet.add(String.valueOf(cursor.getLong(0)));
            } while (cursor.move(1));
        }
        cursor.close();
        cursor = db.rawQuery("select f_variable_b_id from formula where f_variable_b_id = f_variable_b_id_default", null);
        if (cursor.moveToFirst()) {
            do {
                inputSet.add(String.valueOf(cursor.getLong(0)));
            } while (cursor.move(1));
        }
        // repeat until no formula with all inputs known is left
        while (true) {
            // Closes the b-operand cursor on the first pass and the previous round's cursor on
            // later passes.
            cursor.close();
            // select only roots
            cursor = db.rawQuery("select _id, f_result_id from formula where " +
                    "f_variable_a_id in (" + join(inputSet) + ") and" +
                    " f_variable_b_id in (" + join(inputSet) + ") and _id not in (" + join(resultFormulaIds) + ")"
                    , null);
            // The loop ends when no ready formula is left; formulas whose inputs depend on each
            // other in a cycle are never selected.
            if (!cursor.moveToFirst()) {
                break;
            }
            do {
                String formulaId = String.valueOf(cursor.getLong(0));
                Cursor c = db.rawQuery("select f._id, " +
                        "f.f_operation, " +
                        "(select v.v_value from vars v where v._id = f.f_variable_a_id) f_variable_a_id, " +
                        "(select v.v_value from vars v where v._id = f.f_variable_b_id) f_variable_b_id " +
                        "from formula f where f._id = " + formulaId, null);
                // Operands are read as text from the double column of vars, then parsed again
                // inside compute.
                Formula formula = new Formula();
                if (c.moveToFirst()) {
                    formula.formulaId = String.valueOf(c.getLong(0));
                    formula.operation = c.getString(1);
                    formula.setVariable("f_variable_a_id", c.getString(2));
                    formula.setVariable("f_variable_b_id", c.getString(3));
                } else {
                    throw new IllegalArgumentException("Wrong formula id");
                }
                c.close();
                // Division by zero or an overflowing power yields infinity; the run then stops
                // with code 2, and results written so far stay in place.
                if (formula.compute().isInfinite()) {
                    cursor.close();
                    return 2;
                }
                String formulaResult = formula.compute().toString();

                // The result cell must be written before its id joins inputSet, because the next
                // round's formulas read it from vars.
                setVariableValue(formulaId, "f_result_id", formulaResult);
                resultFormulaIds.add(formulaId);

                inputSet.add(String.valueOf(cursor.getLong(1)));
            } while (cursor.move(1));
        }
        cursor.close();

        // total number of formulas
        int formulaNumber = 0;
        cursor = db.rawQuery("select count(_id) from formula", null);
        if (cursor.moveToFirst()) {
            formulaNumber = cursor.getInt(0);
        }
        cursor.close();

        // The count covers formulas in all workbooks, so 1 is also returned when a formula in
        // another workbook is blocked. With no formulas both counts are 0 and the method returns
        // 0.
        if (formulaNumber == resultFormulaIds.size()) {
            return 0; // everything calculated, no recalc
        } else {
            return 1; // not all formula has been calculated. Need recalc
        }
    }

    /**
     * Formula ids are collected first because resetVariables needs the rows to still exist. It
     * unhooks any operand, in this workbook or another, that points at these formulas' cells
     * before the rows are deleted.
     */
    public final void deleteWorkbook(long workbookId) {
        ArrayList<String> formulas = new ArrayList<String>();
        Cursor cursor = db.rawQuery("select _id from formula where f_workbook_id = " + workbookId, null);
        if (cursor.moveToFirst()) {
            do {
                formulas.add(String.valueOf(cursor.getLong(0)));
            } while (cursor.move(1));
        }
        cursor.close();
        for (String formulaId : formulas) {
            resetVariables(formulaId);
        }
        cursor = db.rawQuery("delete from formula where f_workbook_id = " + workbookId, null);
        cursor.moveToFirst();
        cursor.close();
        cursor = db.rawQuery("delete from workbook where _id = " + workbookId, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Builds an id list such as "1, 2, 3" from the formula's two default operand cells and its
     * result cell; each formula whose a or b points at any of them goes back to its own default
     * cell. Returns without change when the formula does not exist.
     */
    public final void resetVariables(String formulaId) {
        String vars = null;
        Cursor cursor = db.rawQuery("select f_variable_a_id_default, f_variable_b_id_default, f_result_id " +
                "from formula where _id = " + formulaId, null);
        if (cursor.moveToFirst()) {
            vars = cursor.getString(0) + ", " + cursor.getString(1);
            vars += ", " + cursor.getString(2);
        }
        cursor.close();
        if (vars == null) {
            return;
        }
        cursor = db.rawQuery("update formula set f_variable_a_id = f_variable_a_id_default " +
                "where f_variable_a_id in (" + vars + ")", null);
        cursor.moveToFirst();
        cursor.close();
        cursor = db.rawQuery("update formula set f_variable_b_id = f_variable_b_id_default " +
                "where f_variable_b_id in (" + vars + ")", null);
        cursor.moveToFirst();
        cursor.close();
    }

    public final void setOperation(String formulaId, String operation) {
        // The operation is bound as a parameter, while formulaId is spliced into the SQL.
        Cursor cursor = db.rawQuery("update formula set f_operation = ? " +
                "where _id = " + formulaId, new String[]{String.valueOf(operation)});
        cursor.moveToFirst();
        cursor.close();
    }

    public final void updateColumn(String formulaId, String column, String value) {
        // column and value are spliced into the SQL as they are, so value must already be a valid
        // SQL literal, such as a vars id.
        Cursor cursor = db.rawQuery("update formula set " + column + " = " + value + " where _id = " + formulaId, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public final int getWorkbookCount() {
        Cursor cursor = db.rawQuery("select count(_id) from workbook", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Reads the column as a long, so it suits the integer id and workbook columns; returns null
     * when the formula is missing.
     */
    public final String getColumnValue(String formulaId, String column) {
        Cursor cursor = db.rawQuery("select " + column + " from formula where _id = " + formulaId, null);
        String var = null;
        if (cursor.moveToFirst()) {
            var = String.valueOf(cursor.getLong(0));
        }
        cursor.close();
        return var;
    }

    /**
     * True only when the formula exists and that operand still points at its own default cell; any
     * varColumn other than the two operand columns throws IllegalArgumentException.
     */
    public final boolean isVariableDefault(String formulaId, String varColumn) {
        boolean varIsDefault = false;
        switch (varColumn) {
            case "f_variable_a_id":
                Cursor cursor = db.rawQuery("select _id from formula where f_variable_a_id = f_variable_a_id_default" +
                        " and _id = " + formulaId, null);
                if (cursor.moveToFirst()) {
                    varIsDefault = true;
                }
                cursor.close();
                break;
            case "f_variable_b_id":
                cursor = db.rawQuery("select _id from formula where f_variable_b_id = f_variable_b_id_default" +
                        " and _id = " + formulaId, null);
                if (cursor.moveToFirst()) {
                    varIsDefault = true;
                }
                cursor.close();
                break;
            default:
                throw new IllegalArgumentException("Wrong varColumn");
        }
        return varIsDefault;
    }

    /**
     * Set by the helper's onCreate during open, so it is true only when that open created a new
     * database.
     */
    boolean created = false;

}
