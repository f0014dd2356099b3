/*
 * Gathers squares that share a top or bottom edge into a row of up to three, pads short rows with
 * blank items, and classifies the finished layout as a SquareRowType. Callers feed items to
 * matchRow until it returns false, then call finishMatch. finishMatch freezes the list into
 * arrItem and sets ls to null, so matchRow cannot be used afterward. getItem, getSquareBoxs and
 * getRowType read that frozen result.
 */
package com.bravatro.weibo.square;

import android.content.Context;

import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.SquareItem;

import java.util.LinkedList;
import java.util.List;

public class SqureRowGroup {
	
	SquareItem[] arrItem;
	SquareRow.SquareRowType rowType;
	public boolean matchRow(SquareItem item){
		// A yStart of -1 marks an empty group, so the first item always matches and sets the row's
		// span from its y offset (locationInt[1]) and height (locationInt[3]).
		if(yStart == -1){
			arrIndex ++;
			ls.add(item);
			yStart = item.locationInt[1];
			yEnd = item.locationInt[1] + item.locationInt[3];
		}
		else if (yStart == item.locationInt[1] || yEnd == item.locationInt[1] + item.locationInt[3]){
			// With three items already held, a matching item is still reported as matched but is
			// not stored.
			if(arrIndex < max){
				for(int i = 0; i < arrIndex; i ++){
					//小的放左边
					if(item.positionValueXY() < ls.get(i).positionValueXY()){
						ls.add(i, item);
						break;
					}
				}
				// If the loop inserted the item, the list already holds arrIndex entries;
				// otherwise it is one short and the item is appended at the end.
				arrIndex ++;
				if(arrIndex != ls.size())
					ls.add(item);
				
				if(yStart > item.locationInt[1])
					yStart = item.locationInt[1];
				if(yEnd < item.locationInt[1] + item.locationInt[3])
					yEnd = item.locationInt[1] + item.locationInt[3];
			}
		}
		else {
			return false;
		}
		
		return true;
	}
	
	public void finishMatch(){
		makeup();
		arrItem = new SquareItem[ls.size()];
		ls.toArray(arrItem);
		ls = null;
		// With three items, equal tops mean three side by side (222); otherwise the first two
		// sharing a left edge selects 224, else 422. The counts include blanks added by makeup.
		if(arrIndex == 3){
			if(arrItem[0].locationInt[1] == arrItem[1].locationInt[1] 
					&& arrItem[0].locationInt[1] == arrItem[2].locationInt[1])
				rowType = SquareRow.GenericSquareRowType.getSquareRowType(SquareRowGroupType.GroupType_222, SquareItem.cols, SquareItem.rows, SquareItem.rows2);
			else if(arrItem[0].locationInt[0] == arrItem[1].locationInt[0])
				rowType = SquareRow.GenericSquareRowType.getSquareRowType(SquareRowGroupType.GroupType_224, SquareItem.cols, SquareItem.rows, SquareItem.rows2);
			else 
				rowType = SquareRow.GenericSquareRowType.getSquareRowType(SquareRowGroupType.GroupType_422, SquareItem.cols, SquareItem.rows, SquareItem.rows2);
		}
		else if(arrIndex == 2){
			// This writes the static SquareItem.rows2, which every group shares, before it is
			// passed on.
			SquareItem.rows2 = arrItem[0].locationInt[3];
			rowType = SquareRow.GenericSquareRowType.getSquareRowType(SquareRowGroupType.GroupType_33, SquareItem.cols, SquareItem.rows, SquareItem.rows2);
		}
	}
	
	private void makeup(){
		if(arrIndex == 2){
			SquareItem item = ls.get(0);
			SquareItem item2 = ls.get(1);
			// Two items narrower than the column count get one blank filler. A lone item gets one
			// blank, plus a second when it spans a third of the columns: with 6 columns, a 2-wide
			// item becomes three entries.
			if(item.locationInt[2] + item2.locationInt[2] < SquareItem.cols){
				SquareItem itemAdd = new SquareItem();
				itemAdd.type = SquareItem.TYPE_NULL;
				itemAdd.locationInt[1] = item.locationInt[1];
				ls.add(itemAdd);
				arrIndex ++;
			}
		}
		else if(arrIndex == 1){
			SquareItem item = ls.get(0);
			SquareItem itemAdd = new SquareItem();
			itemAdd.type = SquareItem.TYPE_NULL;
			itemAdd.locationInt[1] = item.locationInt[1]; 
			
			ls.add(itemAdd);
			arrIndex ++;
			if(item.locationInt[2] == SquareItem.cols / 3){
				itemAdd = new SquareItem();
				itemAdd.type = SquareItem.TYPE_NULL;
				itemAdd.locationInt[1] = item.locationInt[1]; 
				ls.add(itemAdd);
				arrIndex ++;
			}
		}
	}
	
	public SquareItem[] getItem(){
		return arrItem;
		
	}
	public SquareBox[] getSquareBoxs (Context context) {
		SquareBox[] squareBoxs = new SquareBox[arrItem.length];
		for (int iii = 0; iii < arrItem.length; iii++) {
			// Blank fillers become non-removable BlankSquareBoxes, and each box is tagged with its
			// item so it can be mapped back.
			if (SquareItem.TYPE_NULL.equals(arrItem[iii].type)) {
				squareBoxs[iii] = new BlankSquareBox(context);
				squareBoxs[iii].setRemovable(false);
			}
			else {
				squareBoxs[iii] = new ImageSquareBox(context).setImageDrawable(LoaderService.getService().getDrawable(arrItem[iii]));
				if (arrItem[iii].showTile)
					squareBoxs[iii].setTitle(arrItem[iii].title);
				if (!arrItem[iii].editAble)
					squareBoxs[iii].setEditable(false);
			}
			squareBoxs[iii].setTag(arrItem[iii]);
		}
		return squareBoxs;
	}
	
	int yStart = -1;
	int yEnd ;
	final int max = 3;
	int arrIndex ;
	List<SquareItem> ls = new LinkedList<SquareItem>();
	
	public SquareRow.SquareRowType getRowType () {
		return rowType;
	}
	
	public enum SquareRowGroupType {
		GroupType_222, GroupType_33, GroupType_224, GroupType_422
	}
}
