/*
 * Declares an empty class with no state or behavior.
 */
package com.quatanix.model;

public class FragMov {
}
