/*
 * Checks Formula.compute for each operation, then FormulaDatabase.calculate over two sample
 * formulas opened with Robolectric's application. Those tests link one formula's value to the
 * other's result, then read the stored results and calculate's code.
 */
package com.jalrenor.labs.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {
    /**
     * Builds a lone formula whose two variables hold the given strings, then computes it.
     */
    private static double compute(String a, String operation, String b) {
        Formula formula = new Formula();
        formula.operation = operation;
        formula.setVariable("f_variable_a_id", a);
        formula.setVariable("f_variable_b_id", b);
        return formula.compute();
    }

    @Test
    public void computeGivesEachOperation() {
        assertEquals(7, compute("3", "+", "4"), 0);
        assertEquals(-1, compute("3", "-", "4"), 0);
        assertEquals(12, compute("3", "*", "4"), 0);
        assertEquals(0.75, compute("3", "/", "4"), 0);
        // "%" takes a percent of b: 20 of 50 is 10.
        assertEquals(10, compute("20", "%", "50"), 0);
        assertEquals(3, compute("3", "Min", "4"), 0);
        assertEquals(4, compute("3", "Max", "4"), 0);
        // "√" takes the a-th root of b: the square root of 9 is 3, within rounding.
        assertEquals(3, compute("2", "√", "9"), 1e-9);
        assertEquals(81, compute("3", "^", "4"), 0);
        // An unknown operation throws.
        assertThrows(IllegalArgumentException.class, () -> compute("3", "?", "4"));
    }

    private FormulaDatabase store;

    @Before
    public void open() {
        store = new FormulaDatabase(RuntimeEnvironment.getApplication());
        store.open();
    }

    /** Points a value of one sample formula at the result of the other. */
    private void linkToResult(String formulaId, String column, String otherFormulaId) {
        // Copies the other formula's result column rather than a number, so a later calculate
        // carries new results through.
        store.updateColumn(formulaId, column, store.getColumnValue(otherFormulaId, "f_result_id"));
    }

    @Test
    public void calculateFollowsChainsAcrossFormulas() {
        // With formula 2's a tied to formula 1's result, setting formula 1's a to 10 gives 10 + 4
        // = 14 and then 14 * 6 = 84; 0 means everything calculated.
        linkToResult("2", "f_variable_a_id", "1");
        store.setVariableValue("1", "f_variable_a_id", "10");
        assertEquals(0, store.calculate());
        assertEquals("14.0", store.getVariableValue("1", "f_result_id"));
        assertEquals("84.0", store.getVariableValue("2", "f_result_id"));
    }

    @Test
    public void calculateReportsLoopsAndInfiniteResults() {
        linkToResult("2", "f_variable_a_id", "1");
        // Two results that feed each other form a loop, reported as 1.
        linkToResult("1", "f_variable_b_id", "2");
        assertEquals(1, store.calculate());

        store.resetVariables("1");
        store.resetVariables("2");
        store.setOperation("1", "/");
        store.setVariableValue("1", "f_variable_b_id", "0");
        // Dividing by 0 gives an infinite result, reported as 2.
        assertEquals(2, store.calculate());
    }
}
