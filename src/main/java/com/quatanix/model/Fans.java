/*
 * Declares an empty type with no fields or methods.
 */
package com.quatanix.model;

public class Fans {
}
