/*
 * Holds a file path together with a starting index value.
 */
package com.quatanix.model;

public class DataUp {
    public int startindex;
    public String path;
}
