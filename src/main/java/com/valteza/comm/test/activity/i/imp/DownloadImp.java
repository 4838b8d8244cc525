/*
 * Fronts a bound download service and a download database for a screen. Each download command goes
 * through check, which creates a DownloadModel on first use. The command runs at once when the
 * service is bound; otherwise it is handed to the model's bind call. getDownloads loads the list
 * from DownloadDB once, then keeps it current through a ContentObserver on DownloadDB.URI that
 * reloads the list and tells every registered DataSetObserver. onDestroy closes the database,
 * removes that observer and unbinds, so it belongs at the end of the object's use.
 */
package com.valteza.comm.test.activity.i.imp;

import android.content.Context;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;

import com.valteza.comm.test.activity.i.Download;
import com.valteza.comm.test.db.help.DownloadDB;
import com.valteza.comm.test.model.DownloadModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DownloadImp implements Download {
	DownloadModel downloadModel;
	Context context;
	private List<com.valteza.comm.test.db.bean.Download> downloads;
	private ContentObserver contentObserver;
	private DownloadDB downloadDB;
	private Set<DataSetObserver> dataSetObservers;
	public DownloadImp(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Shared gate for all four commands. The model is built lazily with an empty handleMessage, so
	 * messages it sends are ignored. When the service is not yet bound, the runnable is passed to
	 * doBindService(context, runnable) instead of being run here.
	 */
	private void check(Runnable runnable) {
		if (downloadModel == null) {
			downloadModel = new DownloadModel(context) {
				@Override
				public void handleMessage(Message msg) {
					
				}
			};
		}
		if (!downloadModel.isBound()) {
			downloadModel.doBindService(context, runnable);
		} else {
			runnable.run();
		}
	}

	/* (non-Javadoc)
	 * @see com.valteza.comm.test.activity.i.Download#download(java.lang.String, java.lang.String)
	 */
	@Override
	public void download(final String url, final String destPath) {
		check(new Runnable() {
			@Override
			public void run() {
				downloadModel.download(url, destPath);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.valteza.comm.test.activity.i.Download#stopDownload(java.lang.String, java.lang.String)
	 */
	@Override
	public void stopDownload(final String url, final String destPath) {
		check(new Runnable() {
			@Override
			public void run() {
				downloadModel.stopDownload(url, destPath);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.valteza.comm.test.activity.i.Download#deleteDownload(java.lang.String, java.lang.String)
	 */
	@Override
	public void deleteDownload(final String url, final String destPath) {
		check(new Runnable() {
			@Override
			public void run() {
				downloadModel.deleteDownload(url, destPath);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.valteza.comm.test.activity.i.Download#stopAllDownload()
	 */
	@Override
	public void stopAllDownload() {
		check(new Runnable() {
			@Override
			public void run() {
				downloadModel.stopAllDownload();
			}
		});
	}

	/**
	 * 方法必须要调用。
	 * */
	public void doBindService() {
		// Does nothing until a command has created the model through check, so calling it first on
		// a fresh object binds nothing.
		if (downloadModel != null) {
			downloadModel.doBindService(context);
		}
	}

	public void doUnbindService() {
		if (downloadModel != null) {
			downloadModel.doUnbindService(context);
		}
	}

	/* (non-Javadoc)
	 * @see com.valteza.comm.test.activity.i.Download#getDownloads()
	 */
	@Override
	public final List<com.valteza.comm.test.db.bean.Download> getDownloads() {
		if (downloadDB == null) {
			downloadDB = new DownloadDB(context);
		}
		// The cached list also marks whether the observer is registered; a second call returns the
		// same list without a new query.
		if (downloads == null) {
			// new Handler() ties to the calling thread's Looper, so this must run on a thread that
			// has one, and onChange is delivered on that thread.
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					downloads = downloadDB.getAll();
					if (null != dataSetObservers) {
						Iterator<DataSetObserver> it = dataSetObservers
								.iterator();
						while (it.hasNext()) {
							DataSetObserver d = it.next();
							d.onChanged();
						}
					}
				}
			};
			context.getContentResolver().registerContentObserver(
					DownloadDB.URI, true, contentObserver);
			downloads = downloadDB.getAll();
		}
		return downloads;
	}
	public void onDestroy() {
		if (downloadDB != null) {
			downloadDB.close();
			downloadDB = null;
		}
		if (contentObserver != null) {
			context.getContentResolver().unregisterContentObserver(
					contentObserver);
			contentObserver = null;
		}
		doUnbindService();
	}
	@Override
	public void registerDownloadObserver(DataSetObserver observer) {
		// Backed by a HashSet, so registering the same observer twice keeps one entry, and it is
		// notified once per change.
		if(null == dataSetObservers)
		dataSetObservers = new HashSet<DataSetObserver>();
		dataSetObservers.add(observer);
	}
	@Override
	public void unregisterDownloadObserver(DataSetObserver observer) {
		if(null != dataSetObservers)
			dataSetObservers.remove(observer);
	}
}
