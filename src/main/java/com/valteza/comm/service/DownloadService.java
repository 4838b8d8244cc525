/*
 * Runs downloads inside a bound Android service that clients drive through Messenger messages.
 * Clients register a reply Messenger, then send download, stop or interval requests whose Bundle
 * carries url and destPath; the handler passes these to a SimpleDownloadManager created in
 * onCreate. The manager reports progress back through updateState, which filters the reports
 * through isSend and sends each report that passes as a Bundle to every registered client. After a
 * report is sent while nothing is downloading, the service calls stopSelf.
 */
package com.valteza.comm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.imp.SimpleDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service implements DownloadManager.DownloadStateListener {
  private Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * MESSAGE FLAG
   */
  public static final int MSG_REGISTER_CLIENT = 1;
  /**
   * Values of Message.what that IncomingHandler switches on; any other value falls through to
   * Handler's default handling.
   */
  public static final int MSG_UNREGISTER_CLIENT = 2;
  public static final int MSG_DOWNLOAD = 3;
  public static final int MSG_STOP_DOWNLOAD = 4;
  public static final int MSG_STOP_ALL_DOWNLOAD = 5;
  public static final int MSG_SET_UPDATE_INTERVAL = 6;
  /**
   * 管理下载的实例对象
   */
  SimpleDownloadManager downloadManager;

  /**
   * 消息发送的客户端
   */
  ArrayList<Messenger> mClients = new ArrayList<Messenger>();
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the service, so
   * every client request runs handleMessage on that thread.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());
  /**
   * 发送下载进度的字节间隔，默认200K
   */
  private int interval = 1024 * 200;
  /**
   * 记录上次发送时间的文件大小
   */
  private Map<String, Long> lastSentSize = new HashMap<String, Long>();

  @Override
  public IBinder onBind(Intent intent) {
    logger.debug("onBind()绑定服务");
    // Clients reach the service only through this Messenger, so binding gives them its binder
    // rather than a direct reference to the service.
    return mMessenger.getBinder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    logger.debug("onUnbind()解绑服务");
    return super.onUnbind(intent);
  }

  @Override
  public void onRebind(Intent intent) {
    logger.debug("onRebind()绑定服务");
    super.onRebind(intent);
  }

  @Override
  public void onCreate() {
    logger.debug("onCreate()创建下载服务");
    super.onCreate();
    // Every download and stop request goes to this single manager instance.
    this.downloadManager = new SimpleDownloadManager(3);
  }

  @Override
  public void onDestroy() {
    // With nothing downloading, the manager is shut down directly; otherwise its running downloads
    // are stopped first and it is then shut down.
    if (downloadManager.getDownloadingCount() == 0) {
      downloadManager.shutdown();
      super.onDestroy();
      logger.debug("onDestroy()销毁下载服务");
    } else {
      downloadManager.stopAllDownload();
      downloadManager.shutdown();
    }
  }

  @Override
  public void updateState(DownloadManager.DownloadState state, long percent, long fileSize, String url, String destPath) {
    // Most progress reports are dropped here; only those that isSend accepts reach clients.
    if (isSend(state, percent, fileSize, url, destPath)) {
      // A zero fileSize would make the long percentage division throw ArithmeticException, so that
      // case logs the raw counts only.
      if (fileSize != 0)
        logger.debug("下载进度:" + percent + "/" + fileSize + "(" + 100 * percent / fileSize + "%)" + "URL:" + url);
      else
        logger.debug("下载进度:" + percent + "/" + fileSize + "URL:" + url);
      // One Bundle is built per report and the same instance goes to every client as Message.obj
      // with what 0; downloadState carries the enum's int value, not the enum.
      Bundle bundle = new Bundle();
      bundle.putString("url", url);
      bundle.putString("destPath", destPath);
      bundle.putLong("percent", percent);
      bundle.putLong("fileSize", fileSize);
      bundle.putInt("downloadState", state.getValue());
      for (int i = mClients.size() - 1; i >= 0; i--) {
        try {
          mClients.get(i).send(Message.obtain(null,
              0, bundle));
        } catch (RemoteException e) {
          // The client is dead.  Remove it from the list;
          // we are going through the list from back to front
          // so this is safe to do inside the loop.
          mClients.remove(i);
        }
      }
      // This is checked after each sent report, so the service asks to stop itself as soon as the
      // manager shows no active download.
      if (downloadManager.getDownloadingCount() == 0) {
        stopSelf();
      }
    }

  }

  /**
   * 判断是否需要发送消息给所有已注册的客户端
   *
   * @param state 下载状态
   * @param percent
   * @param fileSize
   * @param url
   * @param destPath
   * @return 判断下载进度是否达到规定，或第一次启动，或下载完成时需要发送消息给所有已注册的客户端
   */
  private boolean isSend(DownloadManager.DownloadState state, long percent, long fileSize, String url, String destPath) {
    boolean send = false;
    // Progress is tracked per url and destPath pair, so one url downloaded to two paths is
    // throttled separately.
    String key = url + ":" + destPath;
    // The first report for a pair is always sent and records 0, so the next gap is measured from
    // 0.
    if (!lastSentSize.containsKey(key)) {//文件第一次下载
      send = true;
      lastSentSize.put(key, 0L);//设置为0,
    } else {
      Long size = lastSentSize.get(url + ":" + destPath);
      // With the default interval of 204800 and 0 recorded, a report at 150000 is dropped and one
      // at 250000 is sent and stored; exactly 204800 is dropped because the test is strict.
      // Completion (percent equal to fileSize), STOP and PAUSE are sent whatever the gap.
      if (percent - size > interval//当前下载进度到达规定
          || percent == fileSize//当前下载进度与总大小相等，表示下载完成
          || state == DownloadManager.DownloadState.STOP
          || state == DownloadManager.DownloadState.PAUSE) {//停止下载
        send = true;
        lastSentSize.put(key, percent);
      }
    }
    return send;
  }

  /**
   * Handler of incoming messages from clients.
   */
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      logger.debug("handleMessage msg.what=" + msg.what);
      switch (msg.what) {
        case MSG_REGISTER_CLIENT://客户端注册
          // The client's replyTo becomes a target for every later progress report; registering the
          // same Messenger twice adds it twice, and unregistering removes one matching entry.
          mClients.add(msg.replyTo);
          break;
        case MSG_UNREGISTER_CLIENT://客户端注销
          mClients.remove(msg.replyTo);
          break;
        case MSG_DOWNLOAD://开始下载
          // Requests whose obj is not a Bundle are ignored silently; the url and destPath keys
          // match those sent back in updateState, and this service is passed as the state
          // listener.
          if (msg.obj != null && msg.obj instanceof Bundle) {
            Bundle bundle = (Bundle) msg.obj;
            downloadManager.download(bundle.getString("url"), bundle.getString("destPath"), DownloadService.this);
          }
          break;
        case MSG_STOP_DOWNLOAD://停止下载
          if (msg.obj != null && msg.obj instanceof Bundle) {
            Bundle bundle = (Bundle) msg.obj;
            downloadManager.stopDownload(bundle.getString("url"), bundle.getString("destPath"));
          }
          break;
        case MSG_STOP_ALL_DOWNLOAD://停止所有任务
          downloadManager.stopAllDownload();
          break;
        case MSG_SET_UPDATE_INTERVAL://设置 下载进度发送间隔
          if (msg.obj != null && msg.obj instanceof Bundle) {
            Bundle bundle = (Bundle) msg.obj;
            // getInt yields 0 when the key is absent, so every later report that advanced at all
            // passes the threshold.
            interval = bundle.getInt("interval");
          }
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }
}
