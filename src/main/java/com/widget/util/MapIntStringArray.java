package com.widget.util;

/**
 * int + String pairs kept in the order put, read back as parallel arrays (e.g. menu ids and
 * labels).
 */
public class MapIntStringArray {
    int[] arrInt;
    String[] arrStr;
    int index;

    /** capacity must be at least 1; the arrays double when full. */
    public MapIntStringArray(int capacity) {
        arrInt = new int[capacity];
        arrStr = new String[capacity];
    }

    public void put(int num, String s) {
        if (index == arrInt.length) {
            int[] ni = new int[index * 2];
            String[] ns = new String[index * 2];
            System.arraycopy(arrInt, 0, ni, 0, index);
            System.arraycopy(arrStr, 0, ns, 0, index);
            arrInt = ni;
            arrStr = ns;
        }
        arrInt[index] = num;
        arrStr[index] = s;
        index++;
    }

    public String[] getArrStr() {
        String[] arr = new String[index];
        System.arraycopy(arrStr, 0, arr, 0, index);
        return arr;
    }

    public int[] getArrInt() {
        int[] arr = new int[index];
        System.arraycopy(arrInt, 0, arr, 0, index);
        return arr;
    }
}
