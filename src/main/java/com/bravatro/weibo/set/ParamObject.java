/*
 * Describes one row of a settings list: its label, description, display style and where its value
 * is stored. For choice styles it also holds the parallel valueArr and items arrays and the
 * current selection. SetAdapter draws the row and ItemCickListener edits it.
 */
package com.bravatro.weibo.set;

public class ParamObject {

	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_CHECK = 1;
	public static final int STYLE_INTO_SINGLE = 2;
	public static final int STYLE_INTO_MULTI = 3;
	public static final int STYLE_CLICK = 4;

	public  String title;
	public  String key=null;//save to prefer
	/**
	 * -1 means no index key; the listener writes by keyIndex only when key is null and this is
	 * zero or more.
	 */
	public  int keyIndex=-1;
	public  int style;
	public  int flag;
	public String groupTitle;//对应的分组标题
	public  boolean isSharePreference;
	String des;
	public  int[] valueArr;//style为2或3时有效
	public boolean[] checkItems;//style=3时有效
	public String[] items;//style为2或3时有效
	public int value;//style=1时有效

	public int valueIndex;//选中value在数组中的位置   style=2时有效，配合valueArr和items确定value

	public ParamObject(){
		
	}
	public ParamObject(String _title, int _style, String _des,int _keyIndex) {
		this.title = _title;
		this.style = _style;
		this.des = _des;
		this.keyIndex = _keyIndex;
	}

	/**
	 * Passing a literal null as the last argument resolves to this constructor, which leaves
	 * keyIndex at -1.
	 */
	public ParamObject(String _title, int _style, String _des,String _key) {
		this.title = _title;
		this.style = _style;
		this.des = _des;
		this.key = _key;
	}

	public void setValueArr(int[] _valueArr, String[] _titleArr,
			int _curValue) {
		valueArr = _valueArr;
		items = _titleArr;
		// Stores the position, not the value. Values {1,2,5,10} with 5 stored give 2.
		valueIndex = getValueArrPos(_curValue, valueArr);
	}

	public void setValueArrMulti(int[] _valueArr, String[] _titleArr,
			int _curValue) {
		valueArr = _valueArr;
		items = _titleArr;
		checkItems = new boolean[items.length];
		for (int z = valueArr.length - 1; z > -1; z--) {
			// This is a bit test. With values {1,2,4} and 6 stored, items 1 and 2 are ticked.
			if ((valueArr[z] & _curValue) != 0) {
				checkItems[z] = true;
			}
		}
	}

	/**
	 * 找不到对应值时返回0
	 */
	private int getValueArrPos(int value, int[] valueArr) {
		int i = 0;
		for (int j = valueArr.length; i < j; i++) {
			if (valueArr[i] == value)
				return i;
		}
		return 0;
	}
}
