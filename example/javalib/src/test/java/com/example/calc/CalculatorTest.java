/*
 * JUnit 4 checks of Calculator.add, where one test runs and one is skipped.
 */
package com.example.calc;

import static org.junit.Assert.assertEquals;

import org.junit.Ignore;
import org.junit.Test;

public class CalculatorTest {
    @Test
    public void addsTwoNumbers() {
        assertEquals(5, Calculator.add(2, 3));
    }

    @Ignore("shows a skipped test in the model")
    @Test
    public void subtracts() {
        // Adding -1 to 2 gives 1, but @Ignore keeps JUnit from running this check.
        assertEquals(1, Calculator.add(2, -1));
    }
}
