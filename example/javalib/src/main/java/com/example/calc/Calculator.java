/*
 * Static integer addition; sums past Integer.MAX_VALUE wrap around under Java int arithmetic.
 */
package com.example.calc;

public class Calculator {
    public static int add(int a, int b) {
        return a + b;
    }
}
