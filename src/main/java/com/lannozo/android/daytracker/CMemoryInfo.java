/*
 * Reads memory figures for one process and shows them in a one-button alert dialog. findPackage
 * must run first to store the pid of a named running process; until it finds a match, the pid
 * stays 0. getMemoryInfo asks the ActivityManager for that pid's dirty and PSS totals, adds
 * native-heap figures for the calling process and the system's available memory, and formats them
 * as multi-line text. ShowMemoryInfoDialog shows that text, built with the same stored context.
 */
package com.lannozo.android.daytracker;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Debug;

import java.util.List;

public class CMemoryInfo {
	
	private int m_nPid;
	private int m_nPrivateDirty;
	private int m_nPss;
	private int m_nSharedDirty;
	private ActivityManager mActivityManager = null;
	private Context mContext = null;
	
	public CMemoryInfo(Context context){
		
		mContext = context;

		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	/**
	 * Matches on the exact process name and keeps the first hit; if nothing matches, the pid from
	 * earlier calls, or 0, is kept.
	 */
	public void findPackage( String PackageName ){
		
			List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
		
			for(ActivityManager.RunningAppProcessInfo ps : list)
			{
				if(ps.processName.equals(PackageName))
				{
					m_nPid = ps.pid;
					break;
				}
			}
	}
	
	public void ShowMemoryInfoDialog(){
		String strText =  getMemoryInfo();
		
		if( strText != null )
			openAlertDialogOneButton(mContext, "MemoryInfo", strText );
	}
	
	public String getMemoryInfo(){
		String strText = null;
		
		if( mActivityManager != null ){
			
				ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	
				ActivityManager.MemoryInfo _outInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(_outInfo);
			
				// getProcessMemoryInfo takes an array of pids and returns results in the same
				// order, so index 0 below belongs to the one stored pid.
				int[] myMempid = new int[] { m_nPid };

				Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(myMempid);

				
	        	m_nPrivateDirty =  memoryInfoArray[0].getTotalPrivateDirty();
	        	m_nPss = memoryInfoArray[0].getTotalPss();
	        	m_nSharedDirty =  memoryInfoArray[0].getTotalSharedDirty();

	        	strText = "TotalPrivateDirty : " + Integer.toString(m_nPrivateDirty) + " KB" + "\n" +
	        	"TotalPss : " + Integer.toString(m_nPss) + " KB" + "\n" +
	        	"TotalSharedDirty : " + Integer.toString(m_nSharedDirty) + " KB" + "\n" +
	        	"Total : " + Integer.toString(m_nPrivateDirty + m_nPss + m_nSharedDirty) + " KB" + "\n" +
	        	"Heap : " +  Debug.getNativeHeapSize() + "  bytes"  + "\n" +	
	        	"HeapFree : " + Debug.getNativeHeapFreeSize() + "  bytes" + "\n" +
	        	"HeapAllocated : " + Debug.getNativeHeapAllocatedSize() + "  bytes" + "\n" +
	        	"Memory : " + Long.toString(_outInfo.availMem >> 10 ) + " K";
			}
		
		return strText;
	}
	
	
	private void openAlertDialogOneButton(Context context, String title, String text) {

		new AlertDialog.Builder(context).setTitle(title)
			.setIcon(R.drawable.icon).setMessage(text)
			.setPositiveButton(context.getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					// The button does nothing extra; pressing it only closes the dialog.
					public void onClick(DialogInterface dialog,
					int which) {
				}
			}).show();

	}	
}
