/*
 * Static helpers for primitive and generic arrays. Most methods build a new array one element
 * longer or shorter, or join two arrays, and leave the input untouched. The append and insert
 * overloads that take a currentSize instead treat the array as a growable buffer: they write in
 * place while there is room, and otherwise reallocate through growSize and newUnpaddedIntArray.
 * Callers must always keep the returned array.
 */
package com.widget.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Defines a bunch of useful array-related utility methods.
 *
 */
@SuppressWarnings("unchecked")
public class ArrayUtils {

  /**
   * Asks the Android platform class for the array by reflection. If that class or method cannot be
   * reached, the error is printed and a plain array of exactly minLen is returned instead.
   */
  public static int[] newUnpaddedIntArray(int minLen) {
	  try {
		  Class clazz = Class.forName("com.android.internal.util.ArrayUtils");
		  Method m = clazz.getMethod("newUnpaddedIntArray", int.class);
		  return (int[])m.invoke(null, minLen);
	  } catch (Exception e) {
		  System.err.println("newUnpaddedIntArray err: " + e.getMessage());
	  }
	  return new int[minLen];
  }
  
  /**
   * currentSize counts the valid leading elements, so the new element lands at index currentSize.
   */
  public static int[] append(int[] array, int currentSize, int element) {
      // With a full buffer of 6 the new array has growSize(6) = 12 slots, and only the 6 live
      // elements are copied over.
      if (currentSize + 1 > array.length) {
          int[] newArray = newUnpaddedIntArray(growSize(currentSize));
          System.arraycopy(array, 0, newArray, 0, currentSize);
          array = newArray;
      }
      array[currentSize] = element;
      return array;
  }

  /**
   * index must lie between 0 and currentSize inclusive. While there is spare room, the tail from
   * index onward shifts right by one in place.
   */
  public static int[] insert(int[] array, int currentSize, int index, int element) {
      if (currentSize + 1 <= array.length) {
          System.arraycopy(array, index, array, index + 1, currentSize - index);
          array[index] = element;
          return array;
      }

      // When the buffer is full, a larger array is built with a gap at index.
      int[] newArray = newUnpaddedIntArray(growSize(currentSize));
      System.arraycopy(array, 0, newArray, 0, index);
      newArray[index] = element;
      System.arraycopy(array, index, newArray, index + 1, array.length - index);
      return newArray;
  }
  
  /**
   * Only direction 0 is accepted; it puts item in front, so [4,7] with item 1 becomes [1,4,7]. Any
   * other value throws.
   */
  public static int[] expand(int[] array, int item, int direction) {
	  int[] n = new int[array.length + 1];
	  if (direction != 0) {
		  throw new RuntimeException("not supported...");
	  }
	  n[0] = item;
	  System.arraycopy(array, 0, n, 1, array.length);
	  return n;
  }
  
  public static String[] expand(String[] array, String item, int direction) {
	  String[] n = new String[array.length + 1];
	  if (direction != 0) {
		  throw new RuntimeException("not supported...");
	  }
	  n[0] = item;
	  System.arraycopy(array, 0, n, 1, array.length);
	  return n;
  }
  
  /**
   * item must be non-null because equals is called on it. A null slot in list just fails to match.
   * The first matching position wins.
   */
  public static int indexOf(String[] list, String item) {
	  for (int i=0, N=list.length; i < N; i++) {
		  if (item.equals(list[i])) {
			  return i;
		  }
	  }
	  return -1;
  }
  
  /**
   * index may equal arr.length, which appends. The guard then skips the tail copy, since there is
   * no tail.
   */
  public static int[] insert(int[] arr, int index, int item) {
	  int[] n = new int[arr.length + 1];
	  System.arraycopy(arr, 0, n, 0, index);
	  n[index] = item;
	  if (index < arr.length) {
		  System.arraycopy(arr, index, n, index + 1, arr.length - index);
	  }
	  return n;
  }
  
  public static float[] insert(float[] arr, int index, float item) {
	  float[] n = new float[arr.length + 1];
	  System.arraycopy(arr, 0, n, 0, index);
	  n[index] = item;
	  if (index < arr.length) {
		  System.arraycopy(arr, index, n, index + 1, arr.length - index);
	  }
	  return n;
  }
  
  /**
   * Removing index 1 from [3,8,5] gives [3,5]. Removing the last index skips the second copy.
   */
  public static int[] remove(int[] arr, int index) {
	  int[] n = new int[arr.length - 1];
	  System.arraycopy(arr, 0, n, 0, index);
	  if (index < arr.length - 1) { 
		  System.arraycopy(arr, index + 1, n, index, arr.length - index - 1);
	  }
	  return n;
  }
  
  public static float[] remove(float[] arr, int index) {
	  float[] n = new float[arr.length - 1];
	  System.arraycopy(arr, 0, n, 0, index);
	  if (index < arr.length - 1) { 
		  System.arraycopy(arr, index + 1, n, index, arr.length - index - 1);
	  }
	  return n;
  }
  
  public static int[] add(int[] arr, int[] arr2) {
	  int[] n = new int[arr.length + arr2.length];
	  System.arraycopy(arr, 0, n, 0, arr.length);
	  System.arraycopy(arr2, 0, n, arr.length, arr2.length);
	  return n;
  }
  
  public static float[] add(float[] arr, float[] arr2) {
	  float[] n = new float[arr.length + arr2.length];
	  System.arraycopy(arr, 0, n, 0, arr.length);
	  System.arraycopy(arr2, 0, n, arr.length, arr2.length);
	  return n;
  }
  
  public static <T> T[] insert(T[] arr, int index, T item) {
	  // Using the runtime component type of arr keeps the result the same array type, for example
	  // a String[] rather than an Object[].
	  T[] n = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length + 1);
	  System.arraycopy(arr, 0, n, 0, index);
	  n[index] = item;
	  if (index < arr.length) {
		  System.arraycopy(arr, index, n, index + 1, arr.length - index);
	  }
	  return n;
  }
  
  public static <T> T[] remove(T[] arr, int index) {
	  T[] n = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length - 1);
	  System.arraycopy(arr, 0, n, 0, index);
	  if (index < arr.length - 1) { 
		  System.arraycopy(arr, index + 1, n, index, arr.length - index - 1);
	  }
	  return n;
  }
  
  public static <T> T[] add(T[] arr, T[] arr2) {
	  T[] n = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length + arr2.length);
	  System.arraycopy(arr, 0, n, 0, arr.length);
	  System.arraycopy(arr2, 0, n, arr.length, arr2.length);
	  return n;
  }
  
  /**
   * Swaps the two slots in place. No new array is made.
   */
  public static <T> void switchItem(T[] arr, int index1, int index2) {
	  T temp = arr[index1];
	  arr[index1] = arr[index2];
	  arr[index2] = temp;
  }
  
  /**
   * Returns the array size to grow to from the provided current size.
   *
   * If the current size falls within the range (0, 4] (or is smaller), a
   * size of 8 is returned.
   *
   * Otherwise, double the current size is returned.
   */
  public static int growSize(int currentSize) {
      // For example, 3 grows to 8, 5 grows to 10, and 0 grows to 8.
      return currentSize <= 4 ? 8 : currentSize * 2;
  }
}
