/*
 * Collects int and String pairs in two parallel arrays that grow by doubling, and hands them back
 * as arrays trimmed to the number of entries added.
 */
package com.bravatro.weibo.common;

/**
 * 每次以int + String做KEY VALUE, 放入到Map中, 返回得到int数组和字符串数组
 */
public class MapArray {
	int[] arrInt;
	String[] arrStr;
	int index, arrCapacity;

	public MapArray(int capacity) {
		arrInt = new int[capacity];
		arrStr = new String[capacity];
		arrCapacity = capacity;
	}

	public void put(int num, String s) {
		// Full: capacity 4 becomes 8 on the fifth put, copying the four stored pairs.
		if (index == arrCapacity) {
			arrCapacity *= 2;
			int[] arrIntNew = new int[arrCapacity];
			String[] arrStrNew = new String[arrCapacity];
			System.arraycopy(arrInt, 0, arrIntNew, 0, index);
			System.arraycopy(arrStr, 0, arrStrNew, 0, index);
			arrInt = arrIntNew;
			arrStr = arrStrNew;
		}
		arrInt[index] = num;
		arrStr[index] = s;
		index++;
	}

	public String[] getArrStr() {
		String[] arr;
		// When exactly full the backing array itself is returned, so caller changes show up here;
		// otherwise a trimmed copy is made.
		if (index == arrStr.length)
			arr = arrStr;
		else {
			arr = new String[index];
			System.arraycopy(arrStr, 0, arr, 0, index);
		}
		return arr;
	}
	
	public int[] getArrInt(){
		int[] arr;
		if (index == arrInt.length)
			arr = arrInt;
		else {
			arr = new int[index];
			System.arraycopy(arrInt, 0, arr, 0, index);
		}
		
		return arr;
		
	}
}
