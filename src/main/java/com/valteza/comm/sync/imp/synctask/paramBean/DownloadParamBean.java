/*
 * Describes a download by its url and destPath parameters and builds a task that fetches the file
 * with SimpleDownloader. The task reports throttled START progress as a percentage and can be
 * stopped or deleted whether or not it is running. call downloads only when both keys are present,
 * and deletion removes the saved file and reports INVALID with 0.
 */
package com.valteza.comm.sync.imp.synctask.paramBean;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载参数, String url = param.get("url"), destPath = param.get("destPath")
 */
public class DownloadParamBean extends ParamBean {

	private static String URL = "url";
	private static String DESTPATH = "destPath";

	public DownloadParamBean() {
	}

	public DownloadParamBean(String url, String destPath) {
		param.put(URL, url);
		param.put(DESTPATH, destPath);
	}

	/**
	 * 下载地址
	 */
	public void setURL(String url) {
		param.put(URL, url);
	}

	/**
	 * 获取下载地址
	 * 
	 * @return
	 */
	public String getURL() {
		return param.get(URL);
	}

	/**
	 * 保存的路径
	 */
	public void setDestPath(String destPath) {
		param.put(DESTPATH, destPath);
	}

	public String getDestPath() {
		return param.get(DESTPATH);
	}

	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(
				new SimpleSyncTask.SimpleCallable<Boolean>() {
					SimpleDownloader simpleDownloader;
					
					// Counted in bytes: 200 * 1024 = 204800, so progress goes out roughly every
					// 200 KB.
					private int interval = 200 * 1024;
					private Map<String, Long> lastSentSize = new HashMap<String, Long>();

					// The first call for a url:destPath key always reports and records 0. Later
					// calls report, and record percent (bytes so far), when more than interval
					// bytes have passed, the file is complete, or the state is STOP or PAUSE. For
					// example, last 0 and percent 250000 gives 250000 > 204800, so it sends and
					// records 250000.
					private boolean isSend(DownloadManager.DownloadState downloadState, long percent, long fileSize, String url,
							String destPath) {
						boolean isSend = false;
						String key = url + ":" + destPath;
						if (!lastSentSize.containsKey(key)) {
							lastSentSize.put(key, 0L);
							isSend = true;
						} else {
							if ((percent - lastSentSize.get(key)) > interval
									|| percent == fileSize 
									|| downloadState == DownloadManager.DownloadState.STOP
									|| downloadState == DownloadManager.DownloadState.PAUSE
									) {
								isSend = true;
								lastSentSize.put(key, percent);
							}
						}
						return isSend;
					}

					boolean run = false;
					boolean isDelete = false;
					boolean isStop = false;

					@Override
					public Boolean call() throws Exception {
						// After stop has been called, call returns false without downloading.
						if(isStop) {
							return false;
						}
						run = true;
						Boolean isOk = false;
						if (param.containsKey(URL)
								&& param.containsKey(DESTPATH)) {
							simpleDownloader = new SimpleDownloader(
									getURL(), getDestPath());
							isOk = simpleDownloader
									.download(new Downloader.StatePrinter() {
										@Override
										public void print(long percent,
												long fileSize) {
											
											// A size of 0 or less is skipped, which also avoids
											// dividing by zero. For example, 512000 of 1024000
											// bytes gives 100*512000/1024000 = 50.
											if (fileSize >  0 && percent <= fileSize) {
												if (isSend(DownloadManager.DownloadState.DOWNLOAD, percent, fileSize, getURL(), getDestPath())) {
													int progress = (int) (100 * percent / fileSize);
													stateChange(SyncTask.State.START, progress);
												}
											}
										}
									});
							// 下载完彻底好了
							if(isOk) {
								// Reports 100 on success whatever the throttled callback last
								// sent.
								stateChange(SyncTask.State.START, 100);
							}
							// run is cleared before isDelete is checked, so a delete requested
							// during the download is carried out here once the downloader returns.
							run = false;
							if(isDelete) {
								_delete();
							}
						}
						return isOk;
					}

					// While call is running, this only stops the downloader, and call does the
					// deletion afterwards. Otherwise it deletes at once.
					@Override
					public void delete() {
						isDelete = true; // 需要删除
						if(run) {
							stop(); //call在下载中，结束下载
						} else {
							_delete(); //call未在运行，直接在此处删
						}
					}
					
					private void _delete() {
						if (param.containsKey(URL) && param.containsKey(DESTPATH)) { 
							FileUtils.deleteFile(getDestPath()); // 删除下载的文件
						}
						stateChange(SyncTask.State.INVALID, 0);
					}

					@Override
					public void stop() {
						isStop = true;
						// simpleDownloader is null until call has started a download.
						if (simpleDownloader != null) {
							simpleDownloader.stop();
						}
					}
				});
	}

}
