/*
 * Downloads one URL into a local file over a single HTTP connection, resuming from the file's
 * current length. It requests the bytes from that length onward and reads the total size and start
 * offset from Content-Range when the server sends it. Without that header it either treats the
 * file as complete or starts again from byte 0. Progress goes to an optional StatePrinter after
 * every buffer, and stop() ends the read loop from another thread.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.Downloader;
import com.valteza.comm.util.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单下载器，支持断点续传
 */
public class SimpleDownloader implements Downloader {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private String url = "";
	private String destPath = "";
	
	private long fileSize = 0;
	/**
	 * Bytes on disk so far, not a percentage.
	 */
	private long percent = 0;
	private volatile boolean run = true;

	public SimpleDownloader(String url, String destPath) {
		this.url = url;
		this.destPath = destPath;
	}

	@Override
	public boolean download() {
		// A null printer means no progress reports.
		return download(null);
	}

	@Override
	public boolean download(StatePrinter printer) {
		boolean state = false;
		if (!run)
			return false;
		logger.debug("准备下载,URL:" + url + ";DestPath:" + destPath);
		RandomAccessFile raf = null;
		HttpURLConnection httpConn = null;
		InputStream is = null;
		byte[] buf = new byte[256 * 1024];
		try {
			// 创建这个文件的上级目录，防止因为没有上级目录导致不能创建文件
			File file = new File(destPath).getAbsoluteFile();
			if (!file.exists()) {
				if (file.getParentFile().exists()) {
					if (!file.getParentFile().isDirectory())
						return false;
				} else {
					file.getParentFile().mkdirs();
				}
			}

			raf = new RandomAccessFile(destPath, "rwd");
			// The existing file length is the resume point; a new file gives 0, so no Range header
			// is sent.
			percent = raf.length();
			URL url = new URL(urlEncoder(this.url));
			httpConn = (HttpURLConnection) url.openConnection();
			// 设置获取下载数据的位置
			if (percent > 0)
				httpConn.setRequestProperty("Range", "bytes=" + percent + "-");
			// 访问成功后读取数据,206：服务器返回局部数据,200：服务器返回全部数据
			int code = httpConn.getResponseCode();
			if (!(code >= 200 && code <= 206)) {
				logger.debug("ResponseCode不在200~206之间,ResponseCode为" + code
						+ ",无法下载");
				httpConn.disconnect();
				// A second connection is opened only to read the full length into fileSize before
				// returning false.
				httpConn = (HttpURLConnection) url.openConnection();
				fileSize = httpConn.getContentLength();
				return false;
			}
			String head = httpConn.getHeaderField("Content-Range");
			// Without Content-Range the server sent the whole body. If its length equals what is
			// on disk, run is cleared and the read loop is skipped; otherwise the file is
			// truncated and written from 0.
			if (head == null || "".equals(head)) {
				fileSize = httpConn.getContentLength();
				if (httpConn.getContentLength() == percent) {
					run = false;
				} else {
					percent = 0;
					raf.setLength(0);
				}
			} else {
				// Example: "bytes 100-999/1000" becomes "100-999/1000", giving fileSize 1000 and
				// percent 100. An unparsable value clears run.
				head = head.replace("bytes ", "");
				try {
					int index = head.indexOf("/");
					if (index > 0) {
						fileSize = Integer.parseInt(head.substring(index + 1));
						index = head.indexOf("-");
						percent = Integer.parseInt(head.substring(0, index));
					}
				} catch (Exception e) {
					run = false;
				}
			}

			if (run)
				logger.debug("开始下载,URL:" + this.url + ";DestPath:" + destPath);

			if (printer != null)
				printer.print(percent, fileSize);
			// 从文件的某一位置开始写入
			raf.seek(percent);
			is = new BufferedInputStream(httpConn.getInputStream());
			int l;
			// Ends with state true at end of stream, or with state false when stop() clears run.
			while (run) {
				l = is.read(buf);
				if (l == -1) {
					logger.debug("下载ok,URL:" + this.url + ";DestPath:" + destPath);
					state = true;
					break;
				}
				raf.write(buf, 0, l);
				percent += l;

				if (printer != null)
					printer.print(percent, fileSize);
			}
			if (!run) {
				logger.debug("停止下载,URL:" + this.url + ";DestPath:" + destPath);
			}
		} catch (MalformedURLException e) {
			logger.debug("下载失败,url错误,URL:" + url + ";DestPath:" + destPath);
			e.printStackTrace();
		} catch (IOException e) {
			logger.debug("下载失败,io异常,URL:" + url + ";DestPath:" + destPath);
			e.printStackTrace();
		} finally {
			IO.close(raf);
			IO.close(is);
			if (httpConn != null)
				httpConn.disconnect();
		}

		return state;
	}

	@Override
	public long getFileSize() {
		return this.fileSize;
	}

	@Override
	public long getPercent() {
		return this.percent;
	}

	@Override
	public void stop() {
		this.run = false;
	}

	/**
	 * 中文转UTF-8
	 */
	private String urlEncoder(String urlString) {
		// Percent-encodes the URL's path and query and drops the fragment; on a parse error the
		// input is returned unchanged.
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
