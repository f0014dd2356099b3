/*
 * Prints a fixed area value next to that value multiplied by 340.
 */
package com.quatanix;

public class Test {
    public static void main(String[] args) {
        double area = 5.096099999999999;
        double val = area * 340;
        System.out.println(area + "====" + val);

    }
}
