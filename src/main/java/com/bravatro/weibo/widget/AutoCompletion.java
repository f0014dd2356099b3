/*
 * Keeps a history of typed keys as semicolon-separated text files that feed the dropdown of an
 * AutoCompleteTextView. Search keys share one lazily created instance; any other type gets a new
 * instance on every call. Each constructor loads its file into arrKeys. save puts the new key
 * first, drops an earlier copy of it, trims the length and rewrites the file. clear empties memory
 * and deletes the file.
 */
package com.bravatro.weibo.widget;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;

import java.io.File;

public class AutoCompletion
{
	public static final int AUTO_TYPE_LOGIN_NAME=0;
	public static final int AUTO_TYPE_SEARCH_KEY=1;
	
	static AutoCompletion mAutoCompletionSearchKey;
	
	int mAutoType;
	String[] arrKeys;
	String mPath;
	
	/**
	 * With the break placed after each append, a save keeps the new key plus at most 51 earlier
	 * ones.
	 */
	final int MAX_COUNT = 50;
	
	public static AutoCompletion getInstance(int atype)
	{
		AutoCompletion auto;
		if (atype == AUTO_TYPE_SEARCH_KEY){
			if (mAutoCompletionSearchKey == null)
				mAutoCompletionSearchKey = new AutoCompletion(atype);
			auto = mAutoCompletionSearchKey;
		}
		else
			auto = new AutoCompletion(atype);
		return auto;
	}
	
	private AutoCompletion(int atype)
	{
		mAutoType = atype;
		init();
	}
	
	private void init()
	{
		// Any type other than the login name uses the search-key file.
		if (mAutoType == AUTO_TYPE_LOGIN_NAME)
			mPath = MyEnvironment.PATH_OTHER+"login_name.txt";
		else
			mPath = MyEnvironment.PATH_OTHER+"search_key.txt";
		
		String ss = FileIO.readFile(mPath, "utf-8");
		if (ss != null)
			arrKeys = ss.split(";");
	}

	public void initKeyContainer(AutoCompleteTextView autoTV)
	{
		String[] aKeys = getAutos();
		// When no keys were loaded, the view keeps whatever adapter it already had.
		if (aKeys != null){
			ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(autoTV.getContext(),
					android.R.layout.simple_dropdown_item_1line, aKeys);
			autoTV.setAdapter(aAdapter);
		}
	}
	
	public String[] getAutos()
	{
		return arrKeys;
	}
	
	public void save(String newKey)
	{
		if (newKey == null)
			return;
		// Semicolons are removed because they separate entries, so "a;b " is stored as "ab".
		String sn = newKey.replace(";", "").trim();
		if (sn.length() == 0)
			return;
		
		StringBuilder sb = new StringBuilder(sn);
		boolean exist = false;
		int cnt = 0;
		if (arrKeys != null){
			int sz = arrKeys.length;
			for (int i=0;i<sz;++i)
			{
				// Only the first existing copy of the key is skipped, and it does not count toward
				// the limit.
				if (!exist && sn.equals(arrKeys[i])){
					exist = true;
					continue;
				}
				sb.append(";").append(arrKeys[i]);
				if (++cnt > MAX_COUNT)
					break;
			}
		}
		
		// Memory and file are set from the same string, so both hold the same list in the same
		// order.
		arrKeys = sb.toString().split(";");
		FileIO.writeFile(sb.toString(), mPath);
	}
	
	public void clear()
	{
		arrKeys = null;
		File f = new File(mPath);
		f.delete();
	}
	
	public static boolean existLoginTrace()
	{
		// Checks only that the file exists, whether or not it contains names.
		File f = new File(MyEnvironment.PATH_OTHER,"login_name.txt");
		return f.exists();
	}
	
}
