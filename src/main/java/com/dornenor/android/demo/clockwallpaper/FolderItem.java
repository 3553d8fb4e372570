/*
 * Pairs an int id with a name; toString returns only the name, so any text display of the item
 * shows just that.
 */
package com.dornenor.android.demo.clockwallpaper;

final class FolderItem {
     public int id; 
     public String name; 
     final ChooseFolders folders;
	 public FolderItem(ChooseFolders folders, int i,String s) {
		 this.folders = folders;
		id = i;
		name = s;
	}
	 @Override
	   public String toString ()  
	   {
	        return name;
	   }     
 }
