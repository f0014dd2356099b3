/*
 * Holds an id, a name and an icon, given either as a resource id (-1 when unset) or as a URL.
 */
package com.bravatro.weibo.model;

public class VBCactory {
   public int iconRes = -1;
   public String iconUrl;
   public String name;
   public int id;

   public VBCactory(){
	   
   }
   public VBCactory(int _id, int _icon, String _name){
	   id = _id;
	   iconRes = _icon;
	   name = _name;
   }
	
}
