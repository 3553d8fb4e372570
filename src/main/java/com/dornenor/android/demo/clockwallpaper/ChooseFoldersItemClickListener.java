package com.dornenor.android.demo.clockwallpaper;

import android.view.View;
import android.widget.AdapterView;

/**
 * Any item click, whatever its position or id, only passes the owning ChooseFolders to
 * storeCheckedFolders.
 */
final class ChooseFoldersItemClickListener
implements AdapterView.OnItemClickListener
{
	final ChooseFolders folders;
	
ChooseFoldersItemClickListener(ChooseFolders folderlist){
	folders = folderlist;
}
@Override
public final void onItemClick(AdapterView adapterview, View view, int position, long itemid)
{
    ChooseFolders.storeCheckedFolders(folders);
}
}
