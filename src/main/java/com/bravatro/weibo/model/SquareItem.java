/*
 * Grid tile with a type, title and logos, plus a rectangle stored in locationInt as start x, start
 * y, span x and span y. Tiles sort top to bottom, then left to right. addSquareItem merges new
 * tiles or Library objects into an existing list: it fills "null" placeholder tiles first, then
 * lays the rest out two per row. Logo cache keys join the location or server id with a hash of the
 * logo's last 20 characters.
 */
package com.bravatro.weibo.model;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SquareItem implements Comparable<SquareItem>{
	public static final String 
	TYPE_TOPIC = "trend",TYPE_CATEGORY_MORE="multigrid",
	TYPE_CATEGORY = "category",TYPE_LIBRARY="library",TYPE_VIDEO = "videos",TYPE_USER="users",TYPE_ADS="ads",TYPE_WEB="web",TYPE_GAME="game",
	TYPE_NULL = "null";
	/**
	 * Grid width in columns; with 6, tiles appended by addSquareItem are 3 wide and 3*3/4 = 2
	 * high.
	 */
	public static short cols=6;
	public static int rows;
	public static int rows2;
	
	
	public boolean editChanged,showTile=true;
	public String type,subType;
	public int[] locationInt=new int[4];
	public String location,param,title;
	public String[] logos;
	public int logoIndex;
	public int serverID;
	public float whScale=1;
	
	public boolean editAble = true;
	
	/**
	 * Wraps to 0 after the last logo; with no logos the index just keeps growing.
	 */
	public void increseIndex(){
		logoIndex++;
		if(logos!=null)
			logoIndex%=logos.length;
	}
	
	public void setLocation(String location){
		this.location = location;
	}
	
	public void setLocation(int startX,int startY,int spanX,int spanY){
		this.locationInt[0]=startX;
		this.locationInt[1]=startY;
		this.locationInt[2]=spanX;
		this.locationInt[3]=spanY;
	}
	
	public void setLocation(int startX,int startY){
		this.locationInt[0]=startX;
		this.locationInt[1]=startY;
	}
	public void setLocation(int startY){
		this.locationInt[1]=startY;
	}
	public void appendLocation(StringBuilder sb){
		sb.append(locationInt[0]).append(',').append(locationInt[1]).append(',').
		append(locationInt[2]).append(',').append(locationInt[3]);
	}
	
	/**sorts by locationInt[1], and then locationInt[0]*/
	@Override
	public int compareTo(SquareItem another) {
		// y is compared first, so tiles in the same row fall back to x order.
		int result=(locationInt[1]-another.locationInt[1]);
		if(result==0)
			result=locationInt[0]-another.locationInt[0];
		return result;
	}
	
	public int positionValueXY(){
		// Packs x and y into one int; e.g. x 2 and y 5 give 205.
		return (locationInt[0]*100+locationInt[1]);
	}

	public String getLogoKey() {
		String k = null;
		if(logos!=null&&logos.length>logoIndex){
			k=location+"_square_"+logoIndex+"_";
			// Only a logo longer than 20 characters adds the hash of its last 20; a shorter one
			// leaves the key ending in an underscore.
			int i=(logos[logoIndex].length()-20);
			if(i>0)k+=logos[logoIndex].substring(i).hashCode();
		}
		return k;
	}
	
	public String getLogoKeySquSel() {
		String k = null;
		// Uses the first logo regardless of logoIndex and leaves location out of the key.
		if(logos!=null&&logos.length>=1){
			k="square_sel_"+serverID+"_"+type;
			int i=(logos[0].length()-20);
			if(i>0)k+=logos[0].substring(i).hashCode();
		}
		return k;
	}
	
	public void fillLibrary(Library library) {
		serverID=0;
		type = TYPE_LIBRARY;
		subType = "VIDEO_FRAME";
		param = library.lid+"";
		title = library.lname;
		if(library.lSplash!=null)logos= new String[]{library.lSplash,};
	}
	
	/**
	 * fills the "null" items with new items (or libraries) if wanted, then appends the rest at the tail
	 * */
	public static void addSquareItem(Set<Object>itemNewSet,List<SquareItem>lsSquareItem,boolean emptyUseItem){
		// Returns early when either collection is empty, which also ensures the tail tile read
		// below exists.
		if(itemNewSet.isEmpty()||lsSquareItem.isEmpty())return;
		List<SquareItem> lsNow = lsSquareItem;
		Iterator<Object> itNew=itemNewSet.iterator();
		
		int spanXH=cols/2, spanYH=spanXH*3/4; 
		
		// Each "null" tile takes the next new entry in place and keeps its own location. A
		// SquareItem has its content fields copied, and any other object is treated as a Library.
		if(emptyUseItem){
			//null--> Item
			SquareItem itemNow;
			Object item;
			for(Iterator<SquareItem> itCur=lsNow.iterator();itCur.hasNext();){itemNow=itCur.next();
				if(TYPE_NULL.equals(itemNow.type)){
					if(itNew.hasNext()){
						item =itNew.next();
						if(item instanceof SquareItem){
							SquareItem itemT=(SquareItem) item;
							itemNow.serverID = itemT.serverID;
							itemNow.type = itemT.type;
							itemNow.subType = itemT.subType;
							itemNow.param = itemT.param;
							itemNow.title = itemT.title;
							itemNow.logos = itemT.logos;
						}else
							itemNow.fillLibrary((Library) item);
					}else 
						break;
				}
			}
		}
		//剩余的加在最后
		if(itNew.hasNext()){
			int spanX=spanXH,startX=0, startY=0;
			SquareItem itemTail=lsNow.get(lsNow.size()-1);
			int spanY=spanYH;
			// If the last tile ends at the middle column, the first new tile goes to its right
			// with the same row and size; otherwise a new row starts below it at the default size.
			if(itemTail.locationInt[0]+itemTail.locationInt[2]==cols/2){
				startX=cols/2;
				startY=itemTail.locationInt[1];
				spanX=itemTail.locationInt[2];
				spanY=itemTail.locationInt[3];
			}else{//加在尾巴
				startX = 0;
				startY =  itemTail.locationInt[1]+itemTail.locationInt[3];
				spanX=spanXH;
				spanY=spanYH;
			}
			
			Library library;
			SquareItem itemT;Object item;
			while(itNew.hasNext()){
				item=itNew.next();
				if(item instanceof SquareItem){
					itemT =(SquareItem) item;
				}else{
					library =(Library) item;
					itemT = new SquareItem();
					itemT.fillLibrary(library);
				}
				itemT.setLocation(startX,startY,spanX,spanY);
				lsNow.add(itemT);
				// Tiles alternate between the left and right halves. After a right-hand tile, y
				// grows by the current height and sizes reset; e.g. starting at y 4 the tiles go
				// to (0,4), (3,4), (0,6).
				if(startX==0){
					startX = cols/2;
				}else{//加在尾巴
					startX = 0;
					startY += spanY;
					spanX=spanXH;
					spanY=spanYH;
				}
			}
		}
	}
	
	
	
	@Override
	public int hashCode() {
		
		// Uses serverID alone, which agrees with equals because equal items always share a
		// serverID.
		return serverID;
	}
	@Override
	public boolean equals(Object o) {
		return (o instanceof SquareItem)?(location==null?(this.serverID==((SquareItem)o).serverID):this.serverID==((SquareItem)o).serverID&&(this.location==((SquareItem)o).location)):false;
	}
	
	
}
