/*
 * Keeps a persistent cart of fodder items in the app's private "FodderCar" directory: each item is
 * a JSON file named "fod" plus its id, and the cart's counters go to CAR.json beside them. get()
 * loads the shared instance. addToCar and removeFromCar update the counters at once and write
 * files on AsyncExecutor, while listCar rebuilds the counters from the item files. Temporary mode
 * swaps in an in-memory list that writes nothing.
 */
package com.quatanix.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.quatanix.R;
import com.widget.JSONProxy;
import com.widget.LibApp;
import com.widget.clientservice.AsyncExecutor;
import com.widget.util.FileIO;
import com.widget.util.SparseCountArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 镜头购物车
 */
public class FodderCar {

	static final String FILE_CAR = "CAR.json";
	static FodderCar _FodderCar;
	static final String DIR = "FodderCar";
	static final int MAX_COUNT = 30;
	SparseCountArray fodderExist = new SparseCountArray();
	
	public int fodderSize;
	long recentTimeSep;
	public int recentCount;
	
	private transient boolean isChanged = false;
	private transient long latestTimeChanged = 0;
	private transient boolean inTmpMode;
	private transient List<Fodder> lsTmpCar;
	
	/**
	 * Reads item files in the order listFiels returns them, skipping CAR.json (the only name
	 * ending in json), and stops after limit items. Once 31 items are loaded, each later item file
	 * is deleted instead, which can only happen when limit exceeds 30. Only such a full pass
	 * replaces fodderSize, recentCount and fodderExist and saves them.
	 */
	public List<Fodder> listCar(int limit){
		
		File[] files = FileIO.listFiels(LibApp.get().getDir(DIR, Context.MODE_PRIVATE), true, false);
		if(files == null)
			return null;
		List<Fodder> ls = new  ArrayList<Fodder>(files.length);
		SparseCountArray checkIfExist = new SparseCountArray(ls.size());
		int count = 0;
		int newCount = 0;
		boolean isRecent = true;
		for(File file : files){
			
			String path = file.getPath();
			if(path.endsWith("json"))
				continue;
			if(count > MAX_COUNT) {
				file.delete();
				continue;
			}
			if(count == limit)
				break;			
			byte[] buff = FileIO.readFile(file);
			if(buff != null){
				FodderInCar fodderInCar = JSONProxy.parseObject(new String(buff), FodderInCar.class);
				if(fodderInCar != null){
					fodderInCar.jsonPath = file.getPath();
					ls.add(fodderInCar);
					checkIfExist.incr((int)fodderInCar.id, 1);
					count++;
					// Only the leading run of files modified after recentTimeSep counts as recent;
					// the first older file ends the run.
					if(isRecent == false)
						continue;
					if(file.lastModified() > recentTimeSep){
						newCount++;
					}else
						isRecent = false;
				}					
			}
		}
		if(limit > MAX_COUNT){
			fodderSize = ls.size();
			recentCount = newCount;
			fodderExist = checkIfExist;
			save();
		}		
		return ls;
	}
	
	public int getCount(){
		if(inTmpMode)
			return lsTmpCar.size();
		return fodderSize;
	}
	
	

	public int getActionbarIconRRes() {
		
		return isInTmpMode() ?  R.drawable.ok_bar : R.drawable.fodder_car_selector;
	}

	/**
	 * Counters change before the files are written, so readers see the new size at once.
	 */
	public void addToCar(final Fodder fodder){

		if(inTmpMode){
			lsTmpCar.add(fodder);
			return ;
		}
			
		fodderSize++;
		fodderExist.incr((int)fodder.id, 1);
		recentCount++;
		AsyncExecutor.get().submit(new Runnable() {
			public void run() {
				save();
				save(fodder);
			}
		});
	}
	
	public void removeFromCar(final Fodder fodder){
		if(inTmpMode){
			lsTmpCar.remove(fodder);
			return;
		}
		List<Fodder> ls = new ArrayList<>(1);
		ls.add(fodder);
		removeFromCar(ls);
	}
	
	/**
	 * Runs whether or not temporary mode is on, and clamps the counters at zero. An item loaded by
	 * listCar is deleted through its recorded path, and any other through "fod"+id. If that delete
	 * fails, the first file whose name contains "fod"+id+"_" is deleted instead.
	 */
	public void removeFromCar(final List<Fodder> ls){

		fodderSize -=ls.size();   //listCar没被调用，recentCount未初始化时，recentcount会是复数
		if(fodderSize<0)
			fodderSize = 0;
		recentCount -= ls.size();
		if(recentCount <0)
			recentCount = 0;
		for(Fodder fodder : ls){
			fodderExist.decr((int)fodder.id, 1);
			if(fodder instanceof FodderInCar){
				FileIO.deleteFile(new File(((FodderInCar)fodder).jsonPath));
				continue;
			}
			File file = gotJsonFile(fodder);
			if(!file.delete()){
				delFileLikeFodder(fodder);
			}				
		}

		AsyncExecutor.get().submit(new Runnable() {
			public void run() {
				save();
			}
		});
	}
	
	private void delFileLikeFodder(Fodder fodder) {

		String[] fileNames = getRootDir().list();
		String toDelete = "fod"+fodder.id+"_";
		for(String str : fileNames){
			if(str.indexOf(toDelete) != -1){
				 new File(getRootDir() ,str).delete();
				 return;
			}
		}		
		
	}
	// reset recent Time to zero
	public void resetRecentTime(){
		// From now on, only item files modified after this moment count as recent.
		recentTimeSep = System.currentTimeMillis();
		recentCount = 0;
		save();
	}
	
	public int countExist(long fodderId){
		if(inTmpMode) {
			for(Fodder f : lsTmpCar)
				if(f.id == fodderId)
					return 1;
			return 0;
		}
		return fodderExist.get((int)fodderId);
	}
	
	/**
	 * Reports a save once: true after save(), then false until the next save.
	 */
	public boolean isChanged(){
		if(isChanged){
			isChanged = false;
			return true;
		}
		return false;
	}
	
	public boolean isChanged(long ago){
		return latestTimeChanged > ago;
	}
	
	/**
	 * Entering gives a fresh empty list; leaving drops it, so listTmpCar returns null outside this
	 * mode.
	 */
	public void setInTmpMode(boolean flag){
		if(inTmpMode == flag)
			return;
		inTmpMode = flag;
		if(inTmpMode == false)
			lsTmpCar = null;
		else
			lsTmpCar = new ArrayList<Fodder>(5);
	}
	
	public List<Fodder> listTmpCar(){
		return lsTmpCar;
	}

	public boolean isInTmpMode() {
		return inTmpMode;
	}
	
	private void save(){
		isChanged = true;
		latestTimeChanged = System.currentTimeMillis();
		String jsonData = JSON.toJSONString(this);
		if(jsonData != null){
			File _file = new File(LibApp.get().getDir(DIR, Context.MODE_PRIVATE), FILE_CAR);
			FileIO.writeFile(jsonData, _file.getPath());
		}
	}
	
	private void save(Fodder fodder){
		String jsonData = JSON.toJSONString(fodder);
		if(jsonData != null)
			FileIO.writeFile(jsonData, gotJsonFile(fodder).getPath());
	}
 
	/** return the json file of the fodder in the root dir */
	private File gotJsonFile(Fodder fodder){
		return new File(getRootDir(), "fod"+fodder.id);
	}
	
	/**
	 * Falls back to an empty cart when CAR.json is missing or fails to parse.
	 */
	public static FodderCar get(){
		if(_FodderCar == null) {
			File cacheDir = getRootDir();
			byte[] buff = FileIO.readFile(new File(cacheDir, FILE_CAR));
			FodderCar tmp = buff == null ? null :JSONProxy.parseObject(new String(buff), FodderCar.class);
			_FodderCar = tmp == null ? new FodderCar() : tmp;
		}
		return _FodderCar;
	}
	
	public static File getRootDir(){
		return LibApp.get().getDir(DIR, Context.MODE_PRIVATE);
	}
}
