package com.dornenor.android.demo.clockwallpaper;

import android.view.View;
import android.widget.AdapterView;

/**
 * Any item click, whatever its position or id, only passes the owning FSChooseFolders to
 * storeCheckedFolders.
 */
final class FSChooseFoldersItemClickListener
implements AdapterView.OnItemClickListener
{
	final FSChooseFolders folders;
	
FSChooseFoldersItemClickListener(FSChooseFolders folderlist){
	folders = folderlist;
}
@Override
public final void onItemClick(AdapterView adapterview, View view, int position, long itemid)
{
    FSChooseFolders.storeCheckedFolders(folders);
}
}
