package com.dornenor.android.demo.clockwallpaper;

final class FolderItem {
     public int id; 
     public String name; 
     final ChooseFolders itemObj;
	 public FolderItem(ChooseFolders folderItem, int i,String s) {
		 itemObj = folderItem;
		id = i;
		name = s;
	}
	 @Override
	   public String toString ()  
	   {
	        return name;
	   }     
 }
