/*
 * Gives a screen access to sync tasks. Commands go to a SyncTaskModel that is created and bound on
 * demand, and the task list is read from a SimpleSyncTaskInfoRecord and cached. The constructor
 * registers a ContentObserver on SyncTaskInfo.CONTENT_URI at once; it patches the cached list for
 * the changed row, then notifies the observers held in a DataSetObservable. onDestroy unregisters
 * that observer, closes the record and unbinds. getAllSyncTaskInfo and getSyncTaskInfo reopen the
 * record if called afterwards.
 */
package com.valteza.comm.test.activity.i.imp;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;

import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.model.SyncTaskModel;

import java.util.List;

/**
 * 下载管理接口(它与观察者相关)
 * */
public class SyncTaskHelperImp implements SyncTaskHelper {
	SyncTaskModel syncTaskModel;
	Context context;
	SimpleSyncTaskInfoRecord syncTaskInfoRecord;
	List<SyncTaskInfo> syncTaskInfos;
	private ContentObserver contentObserver;
	private DataSetObservable dataSetObservable = new DataSetObservable();
	public SyncTaskHelperImp(Context context) {
		super();
		this.context = context;
		this.syncTaskInfoRecord = new SimpleSyncTaskInfoRecord(context);
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri);
				if(syncTaskInfos == null)
					syncTaskInfos = syncTaskInfoRecord.getAll();
				// The row id comes from the last segment of the changed URI. The matching cached
				// entry is removed by scanning from the end, then the row is queried again and
				// appended if it still exists. An updated task therefore moves to the end of the
				// list, and a deleted one drops out. Example: ids [3,5,7] and a change to 5 give
				// [3,7,5].
				int id = (int) ContentUris.parseId(uri);
				for (int i = syncTaskInfos.size() - 1; i >= 0; i--) {
					SyncTaskInfo tmp = syncTaskInfos.get(i);
					if(tmp._id == id) {
						syncTaskInfos.remove(i);
						break;
					}
				}				
				SyncTaskInfo tmp = getSyncTaskInfo(id);
				if(tmp != null)
				syncTaskInfos.add(tmp);
				dataSetObservable.notifyChanged();
			}
		};
		context.getContentResolver().registerContentObserver(
				SyncTaskInfo.CONTENT_URI, true, contentObserver);
	}

	
	/**
	 * Unlike check in the download helper, the task command is issued right after the bind request
	 * returns, within the same call.
	 */
	private void autoBound() {
		if(syncTaskModel == null) {
			syncTaskModel = new SyncTaskModel();
		}		
		if(!syncTaskModel.isBound()) {
			syncTaskModel.doBindService(context);
		}
	}

	@Override
	public void startTask(SyncTaskInfo syncTaskInfo) {

		autoBound();
		syncTaskModel.startTask(syncTaskInfo);
	}

	@Override
	public void stopTask(SyncTaskInfo syncTaskInfo) {
		autoBound();
		syncTaskModel.stopTask(syncTaskInfo);
	}

	@Override
	public void deleteTask(SyncTaskInfo syncTaskInfo) {
		autoBound();
		syncTaskModel.deleteTask(syncTaskInfo);
	}

	/**
	 * 方法必须要调用。
	 * */
	public void doBindService() {
		if (syncTaskModel != null) {
			syncTaskModel.doBindService(context);
		}
	}

	public void doUnbindService() {
		if (syncTaskModel != null) {
			syncTaskModel.doUnbindService(context);
		}
	}

	@Override
	public List<SyncTaskInfo> getAllSyncTaskInfo() {
		if(syncTaskInfoRecord == null)
			syncTaskInfoRecord = new SimpleSyncTaskInfoRecord(context);
		if (syncTaskInfos == null) {	
			syncTaskInfos = syncTaskInfoRecord.getAll();
		}
		// Returns the live cached list, which the observer edits in place, so callers see later
		// changes without calling again.
		return syncTaskInfos;
	}
	
	public void onDestroy() {
		if (contentObserver != null) {
			context.getContentResolver().unregisterContentObserver(
					contentObserver);
			contentObserver = null;
		}
		if(syncTaskInfoRecord != null) {
			syncTaskInfoRecord.close();
			syncTaskInfoRecord = null;
		}	
		doUnbindService();
	}
	/**
	 * 它会在数据发生改变的时候通知观察者
	 * */
	@Override
	public void registerDownloadObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDownloadObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Registers the caller's observer directly with the content resolver on the same URI,
	 * descendants included. It is not kept here, so onDestroy does not remove it.
	 */
	@Override
	public void registerDownloadObserver(ContentObserver contentObserver) {
		context.getContentResolver().registerContentObserver(
				SyncTaskInfo.CONTENT_URI, true, contentObserver);
	}


	@Override
	public void unregisterDownloadObserver(ContentObserver contentObserver) {
		context.getContentResolver().unregisterContentObserver(
				contentObserver);
		
	}


	@Override
	public SyncTaskInfo getSyncTaskInfo(int _id) {
		if(this.syncTaskInfoRecord == null)
			syncTaskInfoRecord = new SimpleSyncTaskInfoRecord(context);
		return syncTaskInfoRecord.query(_id);
	}
}
