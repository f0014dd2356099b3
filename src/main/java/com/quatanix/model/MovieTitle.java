/*
 * Keeps one shared set of movie title settings, persisted as MovTitle.json in the directory
 * getDir("") returns.
 */
package com.quatanix.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.widget.JSONProxy;
import com.widget.LibApp;
import com.widget.util.FileIO;

import java.io.File;

public class MovieTitle {

	public String movName; 
	public String director;
	public boolean isShowTime;
	public boolean isShowLocation;
	
	static MovieTitle _MovieTitle;
	/**
	 * Loads lazily on first call, falling back to defaults when the file is missing or unparsable;
	 * later calls return the same instance.
	 */
	public static MovieTitle getThis(){
		if(_MovieTitle == null) {
			MovieTitle tmp  = readFromJson();
			if(tmp == null)
				tmp = new MovieTitle();
			_MovieTitle = tmp;
		}
		return _MovieTitle;
	}
	
	/**
	 * Changes made to the shared instance reach disk only through this call.
	 */
	public void saveToJson(){
		FileIO.writeFile(JSON.toJSONString(this),
				getJsonFile().getPath());
	}
	
	private static MovieTitle readFromJson(){
		byte[] buff = FileIO.readFile(getJsonFile());
		if(buff != null){
			return JSONProxy.parseObject(new String(buff), MovieTitle.class);
		}
		return null;
	}
	
	private static File getJsonFile(){
		return new File(LibApp.get().getDir("", Context.MODE_PRIVATE), "MovTitle.json");
		
	}
}
