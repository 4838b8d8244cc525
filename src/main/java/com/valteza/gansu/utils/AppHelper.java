/*
 * Stateless static helpers used across the app: formatting of times and byte counts, building
 * dialogs and an empty-data view, storing the session after login and returning to the login
 * screen, and queueing sync tasks. saveUserData gets its database from the MySQLiteManager
 * singleton and also updates GlobalSession. The two sync methods only classify or build
 * SyncTaskInfo records and hand them to the caller's SyncTaskHelper through deleteTask and
 * startTask.
 */
package com.valteza.gansu.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.util.StringUtils;
import com.valteza.gansu.MyApplication;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppHelper {


    public static final String DATE_PATTERN_DAY = "yyyy.MM.dd";
    public static final String DATE_PATTERN_DEFAULT = "yyyy.MM.dd  HH:mm";

    /**
     * Uses DATE_PATTERN_DEFAULT, which has two spaces between the date and the time.
     */
    public static String dateFormat(long time){
        return dateFormat(DATE_PATTERN_DEFAULT, time);
    }
    public static String dateFormat(String pattern, long time) {
        // A new formatter is made on each call, in the default locale and time zone, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(time));
    }

    /**
     * 转换文件大小
     */
    public static String formatFileSize(long fileS) {// 转换文件大小
        // "0.#" keeps at most one decimal and drops a trailing zero: 1536 gives 1536 / 1024.0 =
        // 1.5, so "1.5KB", while 2048 gives "2KB".
        DecimalFormat df = new DecimalFormat("0.#");
        String fileSizeString = "";
        // The thresholds are 1024, 1024² and 1024³. Every size from 1024³ upward is shown in "G".
        // A negative input lands in this first branch, so -5 gives "-5B".
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format(fileS / 1024.0) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format(fileS / 1048576.0) + "MB";
        } else {
            fileSizeString = df.format(fileS / 1073741824.0) + "G";
        }
        return fileSizeString;
    }

    /**
     * 获取进度条对话夸
     */
    public static ProgressDialog getProgressDialog(Context context, final boolean isCancelable){
        // setCancelable runs after super.show() on every show, so it overrides any cancelable
        // setting made on the dialog before it is shown.
        return new ProgressDialog(context){
            @Override
            public void show() {
                super.show();
                setCancelable(isCancelable);
            }
        };
    }


    /**
     * 保存个人信息
     * @param loginResult 登录结果
     */
    public static void saveUserData(LoginResult loginResult, String userName, String password){
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();

        // Nothing is written unless the result exists and resultCode is 0. Long.parseLong throws
        // on a non-numeric userId before the session or the database is touched.
        if(loginResult != null && loginResult.resultCode == 0) {
            long userId = Long.parseLong(loginResult.userId);

            GlobalSession.updateSessionId(loginResult.sessionId);

            String sessionId = loginResult.sessionId;
            // A null name or picture URL is stored as an empty string.
            String name = loginResult.realName == null ? "" : loginResult.realName;
            String photoUrl = loginResult.picUrl == null ? "" : loginResult.picUrl;
            int totalStudiedCourse = loginResult.totalStudiedCourse;
            int totalStudingCourse = loginResult.totalStudingCourse;
            int totalCourses = loginResult.totalCourses;

            // If a row with this userId exists it is updated; otherwise a new row is inserted. The
            // cursor is closed in both branches.
            Cursor cur = db.query("SELECT * FROM User WHERE userId = ?", String.valueOf(loginResult.userId));

            if (cur != null && cur.moveToFirst()) {

                // The update leaves the stored user name and password as they are, and only the
                // insert writes the supplied credentials. Both paths mark the user as active.
                ContentValues value = new ContentValues();
                value.put("userId", userId);
                value.put("sessionId", sessionId);
                value.put("name", name);
                value.put("picUrl", photoUrl);
                value.put("totalStudiedCourse", totalStudiedCourse);
                value.put("totalStudyingCourse", totalStudingCourse);
                value.put("totalCourses", totalCourses);
                value.put("activate", true);
                value.put("update_date", new Date().getTime());
                db.update("User", value,"userId = ?", String.valueOf(userId));
                if (cur != null) {
                    cur.close();
                    cur = null;
                }
            }else{
                if (cur != null) {
                    cur.close();
                }
                long time = new Date().getTime();
                // The insert passes the same current timestamp for both time arguments.
                db.insert("User", User.createUser(userId, sessionId, userName, password, true, photoUrl, name, totalStudiedCourse,
                        totalStudingCourse, totalCourses,
                        time, time));
            }
        }
    }

    /**
     * 返回到登录界面
     */
    public static void toLogin(){
        // The intent is posted to the main looper, so callers on any thread can use this. Starting
        // from the application context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes the
        // activities above an existing LoginActivity.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MyApplication.application, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.application.startActivity(intent);
                    }
                });
    }

    public static View getNullDataView(Context context){
        // An icon id of -1 and empty tips leave the layout's own icon and text unchanged.
        return getNullDataView(context, -1, "");
    }

    public static View getNullDataView(Context context, int iconResId, String tips){

        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_data_null, null);
        // The icon is replaced only for a positive resource id, and the text only when tips is not
        // empty.
        if(view != null && iconResId > 0)
        ((ImageView)view.findViewById(R.id.iv_icon)).setImageResource(iconResId);
        if(view != null && !StringUtils.isEmpty(tips)){
            ((TextView)view.findViewById(R.id.tv_content)).setText(tips);
        }
        return view;
    }

    /**
     * 自动提交学习记录
     */
    public static void autoSubmitStudyRecord(SyncTaskHelper syncTaskHelper){
        // With a null helper nothing happens.
        if(syncTaskHelper != null) {
            List<SyncTaskInfo> validSyncTaskInfo = new ArrayList<>();
            List<SyncTaskInfo> unvalidSyncTaskInfo = new ArrayList<>();
            // Only study-record tasks are considered. Tasks at 100 progress or more are deleted
            // and the rest are started. A task whose info fails to parse is logged and skipped.
            // Both groups are collected first and acted on after this loop ends.
            for(SyncTaskInfo syncTaskInfo : syncTaskHelper.getAllSyncTaskInfo()){
                try {
                    TaskInfo taskInfo = TaskInfo.parse(syncTaskInfo);
                    if(taskInfo.taskType == MyTaskType.TYPE_STUDY_RECORD){
                        if(syncTaskInfo.progress >= 100) {
                            unvalidSyncTaskInfo.add(syncTaskInfo);
                        }else{
                            validSyncTaskInfo.add(syncTaskInfo);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            //删除已完成的任务
            for(SyncTaskInfo syncTaskInfo : unvalidSyncTaskInfo){
                syncTaskHelper.deleteTask(syncTaskInfo);
            }
            //启动任务
            for(SyncTaskInfo syncTaskInfo : validSyncTaskInfo){
                syncTaskHelper.startTask(syncTaskInfo);
            }
        }
    }

    public static SyncTaskInfo downloadAPP(SyncTaskHelper syncTaskHelper, String title, String url, String destFile){
        //删除已有apk
        new File(destFile).delete();
        SyncTaskInfo syncTaskInfo = null;

        if(syncTaskHelper != null) {

            syncTaskInfo = new SyncTaskInfo();

            // The TaskInfo, with id -1, userId -1 and the app type, is turned into a string that
            // becomes the sync task id.
            TaskInfo info = new TaskInfo();
            info.id = -1;
            info.taskType = MyTaskType.TYPE_APP;
            info.userId = -1;
            syncTaskInfo.id = info.toString();
            syncTaskInfo.name = title;
            // The task starts in the INVALID state and is then passed to startTask.
            syncTaskInfo.state = SyncTask.State.INVALID.getValue();
            DownloadParamBean downloadParamBean = new DownloadParamBean(url, destFile);
            syncTaskInfo.setParamBean(downloadParamBean);

            syncTaskHelper.startTask(syncTaskInfo);
        }
        // Returns null when no helper was given.
        return syncTaskInfo;
    }
}
