/*
 * Decrypts the file named by the PATH extra into a temporary file on a worker thread while a
 * cancelable progress dialog is shown. On success it moves the result to DESTPATH and opens the
 * CLASSNAME activity with that path as the intent data. onCreate checks the path and free space
 * and then starts run() on a new thread. run() reports back through runOnUiThread, either calling
 * jump() or showing a failure toast. The volatile stop flag, set when the dialog is cancelled,
 * makes the worker discard its output. When the launched activity returns, the decrypted file is
 * deleted and this activity finishes.
 */
package com.valteza.gansu.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.Toast;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.util.EncryptionTool;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.io.FileInputStream;

/**
 * 解密转码的activity 接收参数： path:加密的数据路径 destPath:解密后存放的路径
 * className：解密后跳转的class名（跳转的intent会携带解密后的路径，即intent.getData()方式获取） Bundle：同上，要携带的数据
 *
 */
public class DecryptActivity extends BaseFragmentActivity implements
		DialogInterface.OnCancelListener, Runnable {

	public static final String PATH = "path";
	public static final String DESTPATH = "destPath";
	public static final String CLASSNAME = "className";
	public static final String BUNDLE = "Bundle";

	int courseId;

	/**
	 * The temporary name is the cache path plus the current time in milliseconds. jump() later
	 * swaps this for the final path, so onActivityResult deletes the file that actually exists.
	 */
	String destPath = ValtezaConfig.getInstance().getCachePath()
			+ File.separator + "temp" + System.currentTimeMillis();
	String path;

	ProgressDialog dialog;
	volatile boolean stop = false;
	boolean finish = false;

	/**
	 * Once started, the handler reposts itself every 1000 ms to refresh the dialog text with
	 * progress. The loop ends only when dismissProgressDialog removes message 0.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null) {
				dialog.setMessage("解密中" + progress + "%");
			}
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}

	};

	int progress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A plain black view serves as the backdrop behind the progress dialog; no layout file is
		// used.
		View view = new View(this);
		view.setBackgroundResource(android.R.color.black);
		setContentView(view);

		path = getIntent().getStringExtra(PATH);

		boolean isSpaceNOEnough = false;
		try {
			// A null path makes the File constructor throw here. The catch then leaves
			// isSpaceNOEnough false, so the null check below still runs and reports the path
			// error.
			if (getSDAvaiableSpace() < getFileSize(new File(path))) {
				isSpaceNOEnough = true;
			} else {
				isSpaceNOEnough = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (path == null || "".equals(path)) {
			Toast.makeText(this, "路径错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		} else if (isSpaceNOEnough) {
			Toast.makeText(this, "SD卡空间不足，请删除不需要的文件！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		showProgressDialog();
		new Thread(this).start();
	}

	private long getFileSize(File file) throws Exception {
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			try {
				size = fis.available();
			} finally {
				fis.close();
			}
		}
		return size;
	}

	private long getSDAvaiableSpace() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// getBlockSize and getAvailableBlocks return int, but both are widened to long before
		// multiplying. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes,
		// which would overflow an int.
		return availableBlocks * blockSize;
	}

	void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setTitle("提示");
		dialog.setMessage("解密中...");
		dialog.setIndeterminate(false);
		// The back key can cancel the dialog, which calls onCancel, but a touch outside it cannot.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnCancelListener(this);
		dialog.show();
		// The first message starts the once-a-second refresh loop.
		mHandler.sendEmptyMessage(0);
	}

	void dismissProgressDialog() {
		mHandler.removeMessages(0);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Setting stop does not interrupt decrypt. It freezes the progress value, and once decrypt
		// returns the worker skips both UI callbacks and deletes its output.
		stop = true;
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reached when the launched viewer returns; destPath then holds the final path set by
		// jump().
		new File(destPath).delete();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removing message 0 stops the self-reposting handler, which would otherwise keep running
		// after the activity is gone.
		dismissProgressDialog();
		super.onDestroy();
	}

	private void jump() {
		// Any existing file at DESTPATH is deleted first so the rename can take its place.
		File file = new File(getIntent().getStringExtra(DESTPATH));
		file.delete();
		new File(destPath).renameTo(file);
		destPath = file.getPath();
		Intent intent = new Intent();
		intent.setClassName(DecryptActivity.this,
				getIntent().getStringExtra(CLASSNAME));
		Bundle bundle = getIntent().getBundleExtra(BUNDLE);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.setData(Uri.parse(destPath));
		// Request code 1001 gives the viewer a result path back to onActivityResult, which then
		// cleans up.
		startActivityForResult(intent, 1001);
	}

	@Override
	public void run() {

		// Files ending in .valteza3 are decrypted in selected parts, with a 100-entry array whose first
		// and last entries are 1. All other files are decrypted whole.
		if (path.endsWith(".valteza3")) {
			int[] part = new int[100];
			part[99] = 1;
			part[0] = 1;

			if (new EncryptionTool() {

				@Override
				public void progress(long fileSize, long currentSize) {
					if (!stop) {
						if (currentSize == 0) {
							progress = 0;
						} else {
							// Progress is a whole percent; 512 of 2048 bytes gives 512*100/2048 =
							// 25. A zero currentSize sets 0 directly, so a zero fileSize at the
							// start never reaches the division.
							progress = (int) (currentSize * 100 / fileSize);
						}
					}
				}

			}.decrypt(new File(path), new File(destPath), "<DECRYPT_PASSWORD>", part)
					&& !stop) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						jump();
					}
				});
			} else if (!stop) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						Toast.makeText(DecryptActivity.this, "解密失败，建议重新下载",
								Toast.LENGTH_LONG).show();
						finish();
					}
				});
			} else {
				// Cancelled: no UI work is scheduled and only the partial output is removed.
				new File(destPath).delete();
			}
		} else {

			if (new EncryptionTool() {

				@Override
				public void progress(long fileSize, long currentSize) {
					if (!stop) {
						if (currentSize == 0) {
							progress = 0;
						} else {
							progress = (int) (currentSize * 100 / fileSize);
						}

					}
				}

			}.decrypt(path, destPath, "<DECRYPT_PASSWORD>") && !stop) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						jump();
					}
				});
			} else if (!stop) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						Toast.makeText(DecryptActivity.this, "解密失败，建议重新下载",
								Toast.LENGTH_LONG).show();
						finish();
					}
				});
			} else {
				new File(destPath).delete();
			}
		}
	}

}
