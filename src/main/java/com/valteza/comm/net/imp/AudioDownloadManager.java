/*
 * Singleton that downloads audio files through a SimpleDownloadManager into a temporary path
 * ending in "_" and passes progress to every PrepareListener registered for that path. download
 * registers the listener under path+"_" and starts the download with this object as its state
 * listener. updateState looks up listeners by that same temporary path, reports a percentage, and
 * on STOP drops them and renames the file without the trailing "_". prepareListenerMap is shared
 * by callers and download callbacks and is guarded by synchronizing on the map itself.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioDownloadManager  implements DownloadManager.DownloadStateListener {
	private static AudioDownloadManager audioDownloadManager;
	DownloadManager downloadManager;
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static AudioDownloadManager getInstance() {
		if (audioDownloadManager == null) {
			audioDownloadManager = new AudioDownloadManager();
		}
		return audioDownloadManager;
	}
	Map<String, List<PrepareListener>> prepareListenerMap;
	private AudioDownloadManager() {
		prepareListenerMap = new HashMap<String, List<PrepareListener>>();
		downloadManager = new SimpleDownloadManager(3);
	}
	
	@Override
	public void updateState(DownloadManager.DownloadState downloadState,long progress, long length,
			String tag, String pathTemp) {
		List<PrepareListener> prepareListeners;
		synchronized (prepareListenerMap) {
			if (prepareListenerMap.containsKey(pathTemp)) {
				// A copy, so download may add to the list while these are called.
				prepareListeners = new ArrayList<PrepareListener>(prepareListenerMap.get(pathTemp));
			} else {
				prepareListeners = new ArrayList<PrepareListener>();
			}
		}
		
		// An unknown or zero length reports 0 instead of dividing by zero.
		if (length > 0) {
			for (PrepareListener prepareListener : prepareListeners) {
				// The multiply is done in long before the cast: progress 512 of length 2048 gives
				// 51200 / 2048 = 25.
				prepareListener.progress(tag,pathTemp, (int) (progress * 100 / length));
			}
		} else {
			for (PrepareListener prepareListener : prepareListeners) {
				prepareListener.progress(tag,pathTemp, 0);
			}
		}
		
		// On STOP the listener list is dropped, so a later download of the same path starts with a
		// fresh list.
		if(DownloadManager.DownloadState.STOP.equals(downloadState)){
			synchronized (prepareListenerMap) {
				if (prepareListenerMap.containsKey(pathTemp)) {
					prepareListenerMap.remove(pathTemp);
				}
			}
			
			// 去掉临时文件名末尾的"_"
			File fileSrc = new File(pathTemp);
			// Drops the last character, turning "/a/b.mp3_" into "/a/b.mp3".
			File fileDest = new File(pathTemp.substring(0,pathTemp.length()-1));
			fileSrc.renameTo(fileDest);
		}
	}

	public void download(final String tag,final String path,final PrepareListener prepareListener){
		String destPath = path+"_";
		synchronized (prepareListenerMap) {
			List<PrepareListener> prepareListeners;
			// A second call for the same path adds its listener to the existing list, so both
			// listeners receive progress; downloadManager.download is still called on every call.
			if (prepareListenerMap.containsKey(destPath)) {
				prepareListeners = prepareListenerMap.get(destPath);
			} else {
				prepareListeners = new ArrayList<PrepareListener>();
				prepareListenerMap.put(destPath, prepareListeners);
			}
			prepareListeners.add(prepareListener);
		}
		
		downloadManager.download(tag,destPath, this);
	}
	
	public boolean isDownload(String tag,String path){
		// Checks only the final path; while a download is running the file is at path+"_", so this
		// returns false until the rename on STOP.
		File file = new File(path);
		return file.exists();
	}
	
	public interface PrepareListener {

		public void progress(String tag,String path, int percent);

	}
}
