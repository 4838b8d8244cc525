/*
 * Downloads one URL into a local file over HTTP with a fixed thread pool that runs one task per
 * block of the file. The blocks come from a list of BlockInfo entries, such as those made by
 * BlockInfo.generate. Each entry is copied into the shared block array as a start offset, an
 * inclusive end offset and the number of bytes already written. download() sizes the file and
 * submits a Download task for each unfinished block. It then polls once a second under the array's
 * lock, refilling the pool, reporting progress and retrying blocks until the written total equals
 * the file size, failures reach the limit, or stop() is called. getBlockInfos() writes the
 * progress back into the list so a later instance can resume from it.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.Downloader;
import com.valteza.comm.util.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多线程下载类
 */
public class MultiThreadDownloader implements Downloader {
	/**
	 * Column indexes into each row of block: start offset, inclusive end offset, and bytes already
	 * written from the start.
	 */
	static final int startPos = 0;
	static final int endPos = 1;
	static final int percent = 2;
	
	/**
	 * Once failed task attempts reach this count, the monitor loop clears run and the download
	 * ends.
	 */
	private static int MAX_FAIL_COUNT = 25;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private String url = ""; //下载地址
	private String destPath = ""; //下载后存放在路径

	private long fileSize = -1; //文件大小
	/**
	 * Read by the worker tasks and by the monitor loop; once it is false, both loops end and later
	 * download calls return false.
	 */
	private volatile boolean run = true; //是否继续下载
	/**
	 * Raised by a Download task on a rejected response code or an exception.
	 */
	private int failCount = 0; //失败次数
	
	private List<BlockInfo> blockInfos = new ArrayList<BlockInfo>();
	

	int threadCount;
	/**
	 * One row per block; the array is also the lock and wait object for the monitor, which stop()
	 * notifies.
	 */
	long[][] block;

	/**
	 * @param url 下载地址
	 * @param destPath 下载后存放路径
	 * @param threadCount 下载线程数
	 * @param blockInfos 历史信息
	 */
	public MultiThreadDownloader(String url, String destPath, int threadCount
			, List<BlockInfo> blockInfos) {
		this.url = url;
		this.destPath = destPath;
		this.threadCount = threadCount;
		this.blockInfos = blockInfos;
		
		if(blockInfos == null){
			// With no history there are no blocks, so download() returns false at once.
			block = new long[0][3];
		}else{
			block = new long[blockInfos.size()][3];
			for(int i=0;i<block.length;i++){
				BlockInfo blockInfo = blockInfos.get(i);
				block[i][startPos]=blockInfo.startPos;
				block[i][endPos]=blockInfo.endPos;
				block[i][percent]=blockInfo.percent;
			}
		}
	}
	
	/**
	 * 返回各下载块的当前信息
	 * @return 写入了当前进度的块信息列表
	 */
	public List<BlockInfo> getBlockInfos(){
		// Assumes blockInfos is the list the constructor copied, with rows in the same order.
		for(int i=0;i<block.length;i++){
	        BlockInfo blockInfo = blockInfos.get(i);
	        blockInfo.startPos= block[i][startPos];
	        blockInfo.endPos= block[i][endPos];
	        blockInfo.percent= block[i][percent];
		}
		
		return blockInfos;
	}
	
	/**
	 * @function 下载，线程阻塞
	 * @return <br>
	 * 返回值为<br>
	 * 1.true: 当下载成功时<br>
	 * 2.false: 当下载失败时<br>
	 */
	@Override
	public boolean download() {
		return download(new StatePrinter() {
			@Override
			public void print(long percent, long fileSize) {}
		});
	}

	/**
	 * @param printer 输出当前下载百分比和文件大小
	 * @function 下载，线程阻塞
	 * @return <br>
	 * 返回值为<br>
	 * 1.true: 当下载成功时<br>
	 * 2.false: 当下载失败时<br>
	 */
	@Override
	public boolean download(StatePrinter printer) {
		if (!run || block.length == 0) {
			return false;
		}
		
		try {
			URL url = new URL(urlEncoder(this.url));
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setConnectTimeout(3000);
			httpConn.setReadTimeout(3000);
			// getContentLength gives -1 when the length is unknown. A failed request leaves the
			// earlier value, which is -1 before any successful call, and then nothing is
			// downloaded.
			this.fileSize = httpConn.getContentLength();
			httpConn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fileSize != -1) {
			// 创建这个文件的上级目录，防止因为没有上级目录导致不能创建文件
			File file = new File(destPath).getAbsoluteFile();
			if (!file.exists()) {
				if (file.getParentFile().exists()) {
					if (!file.getParentFile().isDirectory()) {
						return false;
					}
				} else {
					file.getParentFile().mkdirs();
				}
			}

			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "rwd");
				// Setting the full length up front lets each task seek to its own offset and write
				// there.
				raf.setLength(fileSize);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IO.close(raf);
			}

			logger.debug("准备开始下载,"+String.format("url=%s,destPath=%s",url,destPath));
			
			// 启动线程池
			int index = -1;
			List<Future> futures = new ArrayList<Future>();
			ExecutorService pool = Executors.newFixedThreadPool(threadCount);

			// Each of the threadCount slots takes the next block whose written count is below its
			// length; index ends on the last block handed out. For example, start 0 and end 9 give
			// length 10, so percent 10 means done.
			synchronized (block) {
				for (int i = 0; i < threadCount; i++) {
					index++;
					while (index < block.length) {
						// 为0为未开始下载,==块长度为完成下载,否则为下载中
						// 只有是未完成下载的任务才进行下载
						if (block[index][percent] < block[index][endPos]
								- block[index][startPos] + 1) {
							futures.add(pool.submit(new Download(index)));
							break;
						}
						index++;
					}
				}
			}

			/**
			 * 监控线程执行
			 */
			while (true) {
				synchronized (block) {
					/**
					 * 状态输出
					 */
					printer.print(getPercent(), getFileSize());
					
					// 移除完成的任务
					for (int i = futures.size() - 1; i >= 0; i--) {
						if (futures.get(i).isDone()) {
							futures.remove(i);
						}
					}
					// 下载未完成添加任务
					if (run && futures.size() < threadCount
							&& index < block.length - 1) {
						index++;
						while (index < block.length) {
							// 为0为未开始下载,==块长度为完成下载,否则为下载中
							// 只有是未完成下载的任务才进行下载
							if (block[index][percent] < block[index][endPos]
									- block[index][startPos] + 1) {
								futures.add(pool.submit(new Download(index)));
								break;
							}
							index++;
						}
					}

					// When the scan has passed the last block and nothing is running, a short
					// total means some block failed, so index resets to -1 and the next pass
					// rescans from block 0.
					if (futures.size() == 0 && index >= block.length - 1) {
						// 完成下载
						if (getPercent() == getFileSize()) {
							logger.debug("结束下载,"+String.format("url=%s,destPath=%s",url,destPath));
							break;
						} else {
							// 重新尝试未完成的block
							index = -1;
						}
					}

					if (run) {
						// Reaching the limit clears run, so the next pass takes the else branch
						// and leaves the loop.
						if (failCount >= MAX_FAIL_COUNT) {
							run = false;
						}
						try {
							block.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							logger.debug("block.wait 中抛出异常");
							// An interrupt cancels the download, as stop() does, and stays set for
							// the caller.
							Thread.currentThread().interrupt();
							run = false;
						}
					} else {
						break;
					}
				}
			}
			// shutdown does not wait for running tasks; with run false they stop after their
			// current read.
			pool.shutdown();

			if (getPercent() == getFileSize()) {
				logger.debug("下载ok,"+String.format("url=%s,destPath=%s",url,destPath));
				return true;
			}else{
				logger.debug("下载停止,"+String.format("url=%s,destPath=%s",url,destPath));
				return false;
			}
		}
		return false;
	}

	@Override
	public long getFileSize() {
		return this.fileSize;
	}

	@Override
	public long getPercent() {
		// Sum of bytes written across all blocks; download() compares it with fileSize to decide
		// completion.
		long per = 0L;
		for (int i = 0; i < block.length; i++) {
			per += block[i][percent];
		}
		return per;
	}

	@Override
	public void stop() {
		this.run = false;
		synchronized (block) {
			// Wakes the monitor from its one-second wait so it sees run as false right away.
			block.notify();
		}
		logger.debug("stop()");
	}

	/**
	 * 下载块信息
	 */
	public static class BlockInfo {
		/**
		 * Opens a connection only to read the reported content length, which is -1 when the server
		 * gives none.
		 */
		public static long getFileSize(String url) throws IOException {
			HttpURLConnection httpConn = (HttpURLConnection) new URL(urlEncoder(url))
					.openConnection();
			httpConn.setConnectTimeout(3000);
			httpConn.setReadTimeout(3000);
			long fileSize = httpConn.getContentLength();
			httpConn.disconnect();
			return fileSize;
		}

		/**
		 * 生成块
		 * 
		 * @param fileSize 文件大小
		 */
		public static List<BlockInfo> generate(long fileSize) {

			// Each block spans 10 MiB (10485760 bytes).
			final long BLOCK_SIZE = 1024 * 1024 * 10;
			// 计算block数量
			long blockCount = (fileSize / BLOCK_SIZE);
			// Example: for 26214400 bytes, the division gives 2 and the remainder 5242880 adds one
			// more, so there are 3 blocks and the last ends at 26214399. A size of 0 or -1 gives
			// an empty list.
			if (fileSize % BLOCK_SIZE > 0)
				blockCount++;
			List<BlockInfo> blocks = new ArrayList<BlockInfo>();
			for (int i = 0; i < blockCount; i++) {
				BlockInfo block = new BlockInfo();
				block.startPos = i * BLOCK_SIZE;
				block.endPos = i * BLOCK_SIZE + BLOCK_SIZE - 1;
				block.percent = 0L;
				// The last block is clipped to the file's final byte.
				if (i == blockCount - 1) {
					block.endPos = fileSize - 1;
				}
				blocks.add(block);
			}
			return blocks;
		}

		public long startPos;
		public long endPos;
		/**
		 * A byte count, not a percentage; the block is complete when it equals endPos - startPos +
		 * 1.
		 */
		public long percent;

		@Override
		public String toString() {
			return String.format("startPos=%s,endPos=%s,percent=%s", startPos,endPos,percent);
		}
	}

	/**
	 * Fetches the remaining bytes of one block and writes them at the matching file offset. It
	 * advances that block's written count as it goes, so a retry resumes where it stopped.
	 */
	class Download implements Runnable {
		Logger logger = LoggerFactory.getLogger(Download.class);
		int index;

		Download(int index) {
			this.index = index;
		}

		@Override
		public String toString(){
			return String.format("Download[index=%s,startPos=%s,endPos=%s,percent=%s]"
					, index,block[index][startPos]
							,block[index][endPos],block[index][percent]);
		}
		
		@Override
		public void run() {
			RandomAccessFile raf = null;
			HttpURLConnection httpConn = null;
			InputStream is = null;
			byte[] buf = new byte[128 * 1024];
			try {
				raf = new RandomAccessFile(destPath, "rwd");
				URL url = new URL(urlEncoder(MultiThreadDownloader.this.url));
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setConnectTimeout(3000);
				httpConn.setReadTimeout(3000);
				// 设置获取下载数据的位置
				httpConn.setRequestProperty("Range",
						"bytes=" + (block[index][startPos] + block[index][percent]) + "-"
								+ block[index][endPos]);
				// 访问成功后读取数据,206：服务器返回局部数据,200：服务器返回全部数据
				int code = httpConn.getResponseCode();
				// A 200 sends the whole body from byte 0, so it serves only a block that starts
				// there; the loop below stops after needSize bytes.
				if (!(code >= 200 && code <= 206)
						|| (code == 200 && block[index][startPos] + block[index][percent] > 0)) {
					failCount++;
					logger.debug("ResponseCode不在200~206之间,ResponseCode为"+code+",无法下载");
					httpConn.disconnect();
					return;
				}
				if(run)logger.debug("开始下载,"+this);
				// 从文件的某一位置开始写入
				raf.seek(block[index][startPos] + block[index][percent]);
				is = new BufferedInputStream(httpConn.getInputStream());
				int l;
				
				// Full length of the block, used to cap the writes.
				final long needSize = block[index][endPos] - block[index][startPos] + 1;
				
				while (run) {
					l = is.read(buf);
					if (l == -1) {
						logger.debug("下载ok,"+this);
						break;
					}
					if (run) {
						// Trims the last read so a 200 response, which carries the whole file,
						// writes nothing past this block.
						l = (int) Math.min(l, needSize - block[index][percent]);
						raf.write(buf, 0, l);
					} else {
						break;
					}
					// Advanced only after the bytes are written, so a retry never skips data.
					block[index][percent] += l;
					
					if(block[index][percent] >= needSize){
						logger.debug("下载ok,"+this);
						break;
					}
				}
				
				if (!run) {
					logger.debug("停止下载,"+this);
				}
			} catch (MalformedURLException e) {
				// Progress written before the failure is kept, so the monitor's rescan retries
				// from that point.
				failCount++;
				logger.debug("下载失败,url错误,"+this);
				e.printStackTrace();
			} catch (IOException e) {
				failCount++;
				logger.debug("下载失败,io异常,"+this);
				e.printStackTrace();
			} finally {
				IO.close(raf);
				IO.close(is);
				if (httpConn != null)
					httpConn.disconnect();
			}
		}
	}

	/**
	 * 中文转UTF-8
	 */
	private static String urlEncoder(String urlString) {
		// Rebuilds the URL through the multi-argument URI constructor, which quotes illegal
		// characters, and toASCIIString, which also encodes non-ASCII ones. The fragment is
		// dropped, and on a parse error the input comes back unchanged.
		if (urlString == null || "".equals(urlString))
			return "";
		String encodedUrl = urlString;
		try {
			URL url = new URL(urlString);
			URI uri = new URI(url.getProtocol(), url.getAuthority(),
					url.getPath(), url.getQuery(), null);
			encodedUrl = uri.toASCIIString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return encodedUrl;
	}
}
