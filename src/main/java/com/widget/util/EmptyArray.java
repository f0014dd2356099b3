package com.widget.util;

/**
 * Contains commonly-used singleton empty arrays to avoid allocation.
 *
 */
public final class EmptyArray {

  /**
   * These arrays are zero-length, so sharing one instance lets no writes pass between users.
   */
  public static final int[] INT = new int[0];
  public static final Object[] OBJECT = new Object[0];
}
