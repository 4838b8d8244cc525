/*
 * Describes one download task whose result is stored encrypted. The url and destination path live
 * in the inherited param map, and getSyncTask wraps a fresh MySimpleCallable in a SimpleSyncTask.
 * The callable downloads to the destination plus ".temp" and reports throttled progress through
 * stateChange. Once the file is complete, it writes an encrypted copy to the destination and
 * removes the temporary file. delete and stop set flags and stop the running downloader, so call
 * finishes on the matching branch.
 */
package com.valteza.comm.test.bean.synctask;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.test.Constant;
import com.valteza.comm.util.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class EncryptionDownloadParamBean extends ParamBean {

	private static String URL = "url";
	private static String DESTPATH = "destPath";
	
	public EncryptionDownloadParamBean(String url, String destPath) {
		super();
		param.put(EncryptionDownloadParamBean.URL, url);
		param.put(EncryptionDownloadParamBean.DESTPATH, destPath);
	}

	public EncryptionDownloadParamBean() {
		super();
	}

	public void setURL(String url) {
		param.put(EncryptionDownloadParamBean.URL, url);
	}
	public String getURL() {
		return param.get(EncryptionDownloadParamBean.URL);
	}
	
	public void setDestPath(String destPath) {
		param.put(EncryptionDownloadParamBean.DESTPATH, destPath);
	}
	public String getDestPath() {
		return param.get(EncryptionDownloadParamBean.DESTPATH);
	}
	
	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(new MySimpleCallable());
	}

	/**
	 * Inner class, so it reads the enclosing bean's param map; each getSyncTask call gets new
	 * flags and a new throttle map.
	 */
	public class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean> {
		private String suffix = ".temp";
		private int interval = 200 * 1024;
		private Map<String, Long> lastSentSize = new HashMap<String, Long>();
		boolean isDelete = false;
		boolean isStop = false;
		SimpleDownloader simpleDownloader;
		/**
		 * Throttles progress reports per url:destPath key; percent is an amount in the same unit
		 * as fileSize. The first call for a key always sends and stores 0. Later calls send when
		 * the amount has grown by more than interval since the last send, or when the file is
		 * complete. Example: stored 0 and percent 300000 give 300000 - 0 > 204800, so it sends and
		 * stores 300000; percent 400000 then does not send.
		 */
		private boolean isSend(final DownloadManager.DownloadState downloadState,
				final long percent, final long fileSize, final String url, final String destPath) {
			boolean isSend = false;
			String key = url + ":" + destPath;
			if (!lastSentSize.containsKey(key)) {
				lastSentSize.put(key, 0L);
				isSend = true;
			} else if (percent - lastSentSize.get(url + ":" + destPath) > interval
					|| percent == fileSize
					|| downloadState == DownloadManager.DownloadState.STOP
					|| downloadState == DownloadManager.DownloadState.PAUSE) {
				lastSentSize.put(key, percent);
				isSend = true;
			}
			return isSend;
		}

		/**
		 * Wraps the stream so that reading it yields encrypted bytes, using
		 * Constant.getDESCipher() in encrypt mode with Constant.DESKEY. If the cipher cannot be
		 * set up, the source is closed and that same stream is returned.
		 */
		private InputStream encryption(InputStream inputStream) {
			CipherInputStream cis = null;
			try {
				// 获取加密对象
				// 加密,对数据源进行加密
				Cipher cipher = Constant.getDESCipher();
				cipher.init(Cipher.ENCRYPT_MODE, Constant.DESKEY);
				cis = new CipherInputStream(inputStream, cipher);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}
			if (cis == null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return cis;
			}
			return inputStream;
		}
		@Override
		public Boolean call() throws Exception {
			boolean isOk = false;
			if (param.containsKey(URL) && param.containsKey(DESTPATH)) {
				String tempDestPath = getDestPath() + suffix;
				// A destination file with no temporary file beside it means an earlier run
				// finished, so no download happens and 100 is reported.
				if (!FileUtils.checkFileExists(tempDestPath) && FileUtils.checkFileExists(getDestPath())) {
					isOk = true;
					stateChange(SyncTask.State.STOP, 100);
				} else {
					simpleDownloader = new SimpleDownloader(
							getURL(), tempDestPath);
					isOk = simpleDownloader.download(new Downloader.StatePrinter() {
						@Override
						public void print(long percent, long fileSize) {
							// The amount becomes a whole percent using long arithmetic before the
							// cast: 512000 of 1024000 gives 100*512000/1024000 = 50.
							if (isSend(DownloadManager.DownloadState.DOWNLOAD, percent, fileSize, 
									getURL(), getDestPath()))
								stateChange(SyncTask.State.START,
										(int) (100 * percent / fileSize));
						}
					});
					boolean error = false;
					// A failed download counts as an error only when stop did not cause it; a
					// stopped task reports STOP.
					if(!isOk && !isStop)
						error = true;

					if (isDelete) {
						_delete();
					} else {
						// Only a complete download of known positive size replaces the
						// destination; a partial one leaves the temporary file in place.
						if (simpleDownloader.getPercent() >= simpleDownloader.getFileSize() 
								&& simpleDownloader.getFileSize() > 0) {
							FileUtils.deleteFile(getDestPath());
							InputStream is = encryption(new FileInputStream(tempDestPath));
							FileUtils.createFileFromInputStream(is, getDestPath());
							FileUtils.deleteFile(tempDestPath);
						}

						if(simpleDownloader.getFileSize() > 0)
						stateChange(error ? SyncTask.State.ERROR : SyncTask.State.STOP,
								(int) (100 * simpleDownloader.getPercent() / simpleDownloader
										.getFileSize()));
						else 
							stateChange(error ? SyncTask.State.ERROR : SyncTask.State.STOP, 0);
					}
				}
			}
			return isOk;
		}

		@Override
		public void delete() {
			
			// While a download runs, deletion is deferred: the flag makes call take the _delete
			// branch once download returns. Otherwise the files are removed now.
			if (simpleDownloader != null) {
				isDelete = true;
				simpleDownloader.stop();
			} else {
				_delete();
			}
		}
		private void _delete() {
			if (param.containsKey(URL) && param.containsKey(DESTPATH)) {
				FileUtils.deleteFile(getDestPath() + suffix);
				FileUtils.deleteFile(getDestPath());
			}
			// INVALID is reported even when url or destPath is missing and nothing was deleted.
			stateChange(SyncTask.State.INVALID, 0);
		}
		@Override
		public void stop() {
			// Before call has created the downloader there is nothing to stop, so this has no
			// effect.
			if (simpleDownloader != null) {
				isStop = true;
				simpleDownloader.stop();
			}
		}
	}
}
