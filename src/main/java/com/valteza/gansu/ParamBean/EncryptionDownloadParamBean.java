/*
 * Holds a download's URL, destination path, file size and percent as strings in the inherited
 * param map, and builds a sync task that downloads the file in a way that can resume. The inner
 * callable downloads with three threads into the destination path plus ".temp", and saves block
 * progress as JSON in the destination path plus ".config", so a later run picks up where the last
 * one stopped. When the download is complete it writes the destination file, by encrypting or
 * renaming, and removes the temp file. stop() and delete() only set flags that call() checks, and
 * a delete asked for while call() runs is carried out when call() ends.
 */
package com.valteza.gansu.ParamBean;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valteza.comm.net.Downloader;
import com.valteza.comm.net.imp.MultiThreadDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.EncryptionTool;
import com.valteza.comm.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class EncryptionDownloadParamBean extends ParamBean{
	public static final String TAG = "EDParamBean";
	private static String URL = "url";
	private static String DESTPATH = "destPath";
	
	/**
	 * Values are kept as strings, so numbers pass through String.valueOf and the getters hand back
	 * that text.
	 */
	private static String FILESIZE = "fileSize";
	private static String PERCENT = "percent";
	
	public void setURL(String url) {
		param.put(URL, url);
	}

	public String getURL() {
		return param.get(URL);
	}

	public void setDestPath(String destPath) {
		param.put(DESTPATH, destPath);
	}

	public String getDestPath() {
		return param.get(DESTPATH);
	}
	
	
	
	public EncryptionDownloadParamBean() {
	}
	/**
	 * call() does nothing unless both the URL and destPath keys are present, so this constructor
	 * gives the smallest usable bean.
	 */
	public EncryptionDownloadParamBean(String url, String destPath) {
		param.put(URL, url);
		param.put(DESTPATH, destPath);
	}
	
	public void setFileSize(long fileSize){
		param.put(FILESIZE, String.valueOf(fileSize));
	}
	public String getFileSize(){
		return param.get(FILESIZE);
	}
	public void setPercent(long percent){
		param.put(PERCENT, String.valueOf(percent));
	}
	public String getPercent(){
		return param.get(PERCENT);
	}

	@Override
	public SyncTask<?> getSyncTask() {
		// Each call builds a new callable, so the flags and the downloader are not shared between
		// tasks made from the same bean.
		return new SimpleSyncTask<Boolean>(new MySimpleCallable());
	}
	class MySimpleCallable extends SimpleSyncTask.SimpleCallable<Boolean>{
		private String configSuffix  = ".config";
		private String tempSuffix  = ".temp";
		Gson gson = new Gson();
		/**
		 * run is true only while call() is in progress; isDelete and isStop are set from outside
		 * and read inside call().
		 */
		boolean run = false;
		boolean isDelete = false;
		boolean isStop = false;
		MultiThreadDownloader downloader;
		/**
		 * Deletes and recreates the config file before writing the block list as JSON; IO errors
		 * are printed and swallowed, so a failed save can leave no config file for read() to find.
		 */
		public void save(List<MultiThreadDownloader.BlockInfo> blockInfos, String savePath) {
			FileWriter fileWriter = null;
			try {
				File configFile = new File(savePath);
				FileUtils.deleteFile(configFile.getPath());
				FileUtils.createFile(configFile.getPath(), true);
				fileWriter = new FileWriter(configFile);
				gson.toJson(blockInfos, fileWriter);
				fileWriter.flush();
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * If the config file is missing, unreadable or malformed, blockInfos stays null and a
		 * fresh block list is built from the remote file size, which restarts the download from
		 * zero.
		 */
		public List<MultiThreadDownloader.BlockInfo> read(String savePath) throws IOException {
			 List<MultiThreadDownloader.BlockInfo> blockInfos = null;
			 try {
				
				 if(new File(savePath).isFile()){
					 InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(savePath));
					 blockInfos = gson.fromJson(inputStreamReader, new TypeToken<List<MultiThreadDownloader.BlockInfo>>(){}.getType());
					 inputStreamReader.close();

				 }
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			 if (blockInfos == null) {
				 blockInfos = MultiThreadDownloader.BlockInfo.generate(MultiThreadDownloader.BlockInfo.getFileSize(getURL()));
			}
			 return blockInfos;
			
		}
		@Override
		public void delete(){
			isDelete = true;
			if(run){
				stop();
			}else{
				_delete();
			}
		}
		/**
		 * Removes the config, temp and destination files, and reports INVALID even when the keys
		 * are missing.
		 */
		private void _delete(){
			if(param.containsKey(URL) && param.containsKey(DESTPATH)){
				String savePath = getDestPath() + configSuffix;
				String tempPath = getDestPath() + tempSuffix;
				FileUtils.deleteFile(savePath);
				FileUtils.deleteFile(tempPath);
				FileUtils.deleteFile(getDestPath());
			}
			stateChange(SyncTask.State.INVALID, 0);
		}
		@Override
		public void stop() {
			isStop = true;
			if(downloader!=null){
				downloader.stop();
			}
		}
		@Override
		public Boolean call() throws Exception {
		
			if(isStop) return false;
			run = true;
			boolean isOk = false;
			if(param.containsKey(URL) && param.containsKey(DESTPATH)){
				String savePath = getDestPath() + configSuffix;
				String tempPath = getDestPath() + tempSuffix;
				File configFile = new File(savePath);
				File tempFile = new File(tempPath);
				// Resuming needs both files, so if only one exists both are deleted and read()
				// falls back to a fresh block list.
				if((!configFile.isFile() || !tempFile.isFile())){
					//配置文件或者临时文件说明是异常情况
					FileUtils.deleteFile(savePath);
					FileUtils.deleteFile(tempPath);
				}
				// Downloads when a temp file is left over to resume, or when no destination
				// exists; a destination with no temp file goes to the else branch as already done.
				if(FileUtils.checkFileExists(tempPath) || !FileUtils.checkFileExists(getDestPath())){				
					try {
						downloader = new MultiThreadDownloader(getURL(),tempPath, 3, read(savePath));
						isOk = downloader.download(new Downloader.StatePrinter() {			
							@Override
							public void print(long percent, long fileSize) {
								Log.d(TAG, String.format("percent=%s fileSize=%s",percent,fileSize));
								if(fileSize>0){
									setFileSize(fileSize);
									setPercent(percent);
									// percent is in the same units as fileSize, so 500 of 1000
									// gives 99*500/1000 = 49; the scale stops at 99 and 100 is
									// reported only after the final file is written.
									int progress = (int)(99 * percent / fileSize);
									stateChange(SyncTask.State.START, progress, EncryptionDownloadParamBean.this.toString());
									// Saves progress at each tenth of the scale; it can save
									// several times while progress stays on the same multiple of 10.
									if(progress % 10==0)
										save(downloader.getBlockInfos(), savePath);
								}
							}
						});
						//覆盖一次配置文件
						save(downloader.getBlockInfos(), savePath);
						//1.下载完成，2.未主动停止，3.存在下载器，4.下载比例100%，5.下载大小是有效值 && <=最后下载大小
						if(isOk && !isStop && downloader!=null && downloader.getPercent()>= downloader.getFileSize() && downloader.getFileSize()>0){
							// Clears any older destination file before the new one is written.
							FileUtils.deleteFile(getDestPath());
							// The destination extension picks the output: selected parts encrypted,
							// the whole file encrypted, or a plain rename.
							if(getDestPath().endsWith(".valteza3")){			
								new EncryptionTool().encrypt(new File(tempPath),
											new File(getDestPath()), "ENCRYPTION_KEY_PLACEHOLDER", 
										new int[]{1,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,0,
												0,0,0,0,0,0,0,0,0,1,
												});
							} else if(getDestPath().endsWith(".valteza")){
								//加密下载完成的文件
								new EncryptionTool().encrypt(tempPath, getDestPath(), "ENCRYPTION_KEY_PLACEHOLDER");
							}else {
								new File(tempPath).renameTo(new File(getDestPath()));
							}
							FileUtils.deleteFile(tempPath);
							stateChange(SyncTask.State.START, 100);
						}
					} catch (IOException e) {
						// An IO failure is printed and leaves isOk false; a pending delete still
						// runs below.
						e.printStackTrace();
					}
					if(!isOk && !isStop){
					}
				}else{
					// Destination exists with no temp file, so the file counts as already
					// downloaded.
					isOk = true;
					stateChange(SyncTask.State.STOP, 100);
				}
				// The run is over, so a later delete removes the files itself; a delete requested
				// during the run is carried out only now.
				run = false;
				if(isDelete)
					_delete();
			}
			return isOk;
		}
		
	}
	
}
