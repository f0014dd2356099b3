/*
 * Keeps a most-recent-first list of typed keys, either login names or search keys, in a
 * semicolon-separated file in a private app directory. It feeds that list to an
 * AutoCompleteTextView dropdown. Search keys share one instance, while each login-name request
 * builds a new one that rereads its file.
 */
package com.widget.support;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.widget.LibApp;
import com.widget.util.FileIO;

import java.io.File;

/**
 * 用户名自动完成
 * 
 * 
 */
public class AutoCompletion {
	public static final int AUTO_TYPE_LOGIN_NAME = 0, AUTO_TYPE_SEARCH_KEY = 1;
	static AutoCompletion mAutoCompletionSearchKey;
	String[] arrKeys;
	String mPath;
	final int MAX_COUNT = 50;
	int mAutoType;

	private AutoCompletion(int autoType) {
		super();
		this.mAutoType = autoType;
		init();
	}


	public static AutoCompletion getInstance(int autoType) {
		// 保存用户名的不要用单例模式
		if (AutoCompletion.AUTO_TYPE_SEARCH_KEY == autoType) {
			if (mAutoCompletionSearchKey == null) {
				mAutoCompletionSearchKey = new AutoCompletion(autoType);
			}
			return mAutoCompletionSearchKey;
		} else {
			return new AutoCompletion(autoType);
		}
	}

	private void init() {
		// Any type other than login name uses the search file.
		if (mAutoType == AutoCompletion.AUTO_TYPE_LOGIN_NAME) {
			mPath = LibApp.get().getDir("auto_comple_key", Context.MODE_PRIVATE)
					.getPath() + "/login";
		} else {
			mPath = LibApp.get().getDir("auto_comple_key", Context.MODE_PRIVATE)
					.getPath() + "/search";
		}
		String j = FileIO.readFile(mPath, "utf-8");
		if (j != null) {
			arrKeys = j.split(";");
		}
	}

	public void initKeyContainer(final AutoCompleteTextView txtKey) {
		String[] autos = getAutos();
		if (autos != null) {
			txtKey.setAdapter(new ArrayAdapter<String>(txtKey.getContext(),
					android.R.layout.simple_dropdown_item_1line, autos));
		}
	}

	public String[] getAutos() {
		return arrKeys;
	}

	public void save(String strKey) {
		if (strKey == null) {
			return;
		}
		// Semicolons are stripped because they separate the keys in the file.
		strKey = strKey.replace(";", "");
		strKey = strKey.trim();
		if (strKey.length() == 0) {
			return;
		}
		// 添加最新的
		boolean isExsit = false;
		int i = 0;
		StringBuilder maxKeys = new StringBuilder(strKey);
		if (arrKeys != null) {
			for (String key : arrKeys) {
				// Only the first match is skipped, which moves the key to the front; for example,
				// stored "a;b;c" and saving "b" gives "b;a;c".
				if (!isExsit && strKey.equals(key)) {// 已经存在
					isExsit = true;
				} else {
					maxKeys.append(";").append(key);
					i++;
					// i counts the older keys appended, and the check follows the append, so up to
					// 51 older keys are kept after the new one.
					if (i > MAX_COUNT) {// 超过MAX_COUNT后不再添加
						break;
					}
				}
			}
		}
		arrKeys = maxKeys.toString().split(";");
		FileIO.writeFile(maxKeys.toString(), mPath);
	}

	public void clear() {
		arrKeys = null;
		File f = new File(mPath);
		f.delete();
	}

}
