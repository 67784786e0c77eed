/*
 * Holds one formula's two operand strings and its operation symbol, and evaluates them as doubles.
 * Callers set operation directly, fill both operands through setVariable, then call compute.
 */
package com.jalrenor.labs.spreadsheet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

final public class Formula {

    /**
     * The only keys setVariable accepts; compute reads exactly these two.
     */
    final private static HashSet<String> variableColumns =
            new HashSet<String>(Arrays.asList("f_variable_a_id", "f_variable_b_id"));

    public static boolean isVariableColumn(String column) {
        return variableColumns.contains(column);
    }

    public static boolean isOperationColumn(String column) {
        return "f_operation".equals(column);
    }

    public static boolean isResultColumn(String column) {
        return "f_result_id".equals(column);
    }

    final private HashMap<String, String> variables = new HashMap<String, String>();

    public Formula() {
    }

    public final Double compute() {
        // Operands are stored as text, so both must be set and parseable before compute runs, e.g.
        // "3.0".
        double a = Double.valueOf(variables.get("f_variable_a_id"));
        double b = Double.valueOf(variables.get("f_variable_b_id"));
        double result = 0;
        switch (operation) {
            case "+":
                result = a + b;
                break;
            case "-":
                result = a - b;
                break;
            case "*":
                result = a * b;
                break;
            // Percent takes a percent of b: a=20, b=50 becomes 1000 and 100, then falls into the
            // division, giving 10.
            case "%":
                a *= b; // no break. continue division
                b = 100;
            case "/":
                result = a / b;
                break;
            case "Min":
                result = Math.min(a, b);
                break;
            case "Max":
                result = Math.max(a, b);
                break;
            // Root of b with degree a: a=2, b=9 gives 9^(1/2) = 3.
            case "√":
                result = Math.pow(b, (1.0 / a));
                break;
            case "^":
                result = Math.pow(a, b);
                break;
            default:
                throw new IllegalArgumentException("Wrong operation");
        }
        return result;
    }

    String operation;
    String formulaId;

    /**
     * Rejects any column other than the two operand columns with IllegalArgumentException.
     */
    public final void setVariable(String column, String value) {
        if (variableColumns.contains(column)) {
            variables.put(column, value);
        } else {
            throw new IllegalArgumentException("Wrong column");
        }
    }
}
