/*
 * Counts twelve scattered ids, then checks that decrements lower a count, that removing more than
 * is held reads zero, and that ids left alone keep their counts.
 */
package com.widget.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fodder car's "already in the car" counts (FodderCar.fodderExist). */
public class SparseCountArrayTest {

    @Test
    public void countsPerKeyDropAtZeroAndStaySearchableAsTheyGrow() {
        SparseCountArray a = new SparseCountArray(0); // FodderCar.listCar starts it empty
        int[] ids = {907, 12, 450, 3, 88, 1200, 64, 5, 31, 777, 2, 999};
        for (int id : ids) a.incr(id, 1);
        // 450 already holds 1 from the loop, so it reaches 3.
        a.incr(450, 2);
        for (int id : ids) assertEquals(id == 450 ? 3 : 1, a.get(id));
        a.decr(12, 1);
        a.decr(450, 1);
        // Only 1 is held, so removing 4 must still read 0.
        a.decr(5, 4);
        assertEquals(0, a.get(12));
        assertEquals(2, a.get(450));
        assertEquals(0, a.get(5));
        a.decr(6, 1); // never held: stays out
        assertEquals(0, a.get(6));
        for (int id : new int[]{907, 3, 88, 1200, 64, 31, 777, 2, 999}) assertEquals(1, a.get(id));
    }
}
