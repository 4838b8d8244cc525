/*
 * Plays one video full screen from a URI or file path passed in the launching Intent, and measures
 * how long it actually played so that time can be reported to the server. Play and pause callbacks
 * from the video view open and close timing segments against a Chronometer base. Each segment's
 * milliseconds are added to totalTime, and the playback position is remembered for resuming. When
 * the source is ready it starts playback and sends a study record. On completion or back it
 * converts the total to seconds and posts it, queuing a sync task if that save fails, and closes
 * after success or a short delay.
 */
package com.valteza.gansu.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Toast;

import com.valteza.comm.lowlevel.videoviewcompat.MediaController;
import com.valteza.comm.lowlevel.videoviewcompat.VideoView;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.SaveStudyParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class VideoPlayActivity extends BaseFragmentActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        VideoView.PlayPauseListener, MediaPlayer.OnErrorListener {

    /**
     * Intent extra keys read in onCreate and addTask; callers must use these same keys, and
     * missing int extras default to -1.
     */
    public static final String PATH = "path";
    public static final String TITLE = "title";
    public static final String CLASSID = "classId";
    public static final String COURSEID = "courseId";
    public static final String CWAREID = "cwareId";
    public static final String MID = "Mid";
    public static final String COURSEWARE_GUID = "courseware_guid";
    MediaController mediaController;
    VideoView videoView;
    /**
     * Stays -1 when no current user is stored; finishPlay then skips the server save and closes
     * straight away.
     */
    private int userId = -1;
    SyncTaskHelper syncTaskHelper;
    /**
     * Only its base and start/stop are used; a segment's length is SystemClock.elapsedRealtime
     * minus the base.
     */
    private Chronometer chronometer;
    private int classId;
    private int courseId;
    private int cwareId;
    private int mid;
    private String courseware_guid;
    /**
     * Seconds of play sent by finishPlay, taken from totalTime by integer division, e.g. 95,400 ms
     * becomes 95.
     */
    private int convertTime;
    /**
     * Milliseconds of play summed over all segments; reset to 0 after each conversion in
     * finishPlay.
     */
    private int totalTime;
    /**
     * Playback position in ms saved on pause; -1 or 0 means the next play does not seek.
     */
    private int currentPosition = -1;
    private boolean autoPlay = true;
    /**
     * Keeps a segment from being added twice when a pause and finishPlay both stop the timer.
     */
    private boolean isPlaying = false;
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videoplay);
        User user = User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
        if (user != null) {
            userId = (int) user.userId();
        }
        // Fetched through getSystemService under the helper's own service name; used only by
        // addTask to queue a failed save.
        syncTaskHelper = (SyncTaskHelper) getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        chronometer = new Chronometer(this);
        classId = getIntent().getIntExtra(CLASSID, -1);
        courseId = getIntent().getIntExtra(COURSEID, -1);
        cwareId = getIntent().getIntExtra(CWAREID, -1);
        mid = getIntent().getIntExtra(MID, -1);
        courseware_guid = getIntent().getStringExtra(COURSEWARE_GUID);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
        videoView.setPlayPauseListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);

        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        // A data URI in the Intent takes precedence over the path extra.
        Uri uri = getIntent().getData();
        String path = getIntent().getStringExtra(PATH);
        // Exceptions from setting the source are printed and otherwise ignored.
        try {
            if (uri != null)
                videoView.setVideoURI(uri);
            else
                videoView.setVideoPath(path);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        String title = getIntent().getStringExtra(TITLE);
        if (!TextUtils.isEmpty(title))
            mediaController.setTitle(title);
        // The dialog stays up until onPrepared or onError hides it.
        showProgressDialog("缓存中...");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Position is read after pausing so onVideoPlay can seek back to it when playback starts
        // again.
        videoView.pause();
        currentPosition = videoView.getCurrentPosition();
        super.onPause();
    }

    /**
     * Closes the current timing segment: with base B and a pause at B + 30,000 ms, totalTime grows
     * by 30,000. The isPlaying check stops a second pause from counting the same time again.
     */
    @Override
    public void onVideoPause() {
        currentPosition = videoView.getCurrentPosition();
        chronometer.stop();
        if (isPlaying)
            totalTime += (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
        isPlaying = false;
    }

    /**
     * Seeks only to a positive saved position, then clears it so later plays start where they are,
     * and opens a new segment by setting the chronometer base to now.
     */
    @Override
    public void onVideoPlay() {
        isPlaying = true;
        if (currentPosition > 0) {
            videoView.seekTo(currentPosition);
        }
        currentPosition = -1;
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /**
     * Hides the buffering dialog, starts playback and fires saveStudyRecord on an IO thread; its
     * result and any error are not used.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        hideProgressDialog();
        videoView.start();
        ClientApiProvider.getInstance().getClientApi().saveStudyRecord(classId, courseId, courseware_guid, userId, GlobalSession.getSessionId()).subscribeOn(Schedulers.io()).subscribe(new Observer<Result>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Result result) {

            }
        });
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion and
     * finishPlay does not run.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(VideoPlayActivity.this, "播放失败", Toast.LENGTH_LONG).show();
        hideProgressDialog();
        finish();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishPlay();
    }

    /**
     * Goes through finishPlay instead of super, so the screen closes only after the study time is
     * saved or queued.
     */
    @Override
    public void onBackPressed() {
        finishPlay();
    }

    /**
     * Closes any open timing segment, pauses and converts totalTime to whole seconds. For a known
     * user it posts them with saveStudyLastTime on an IO thread, with results on the main thread.
     * Result code 0 closes at once. A non-zero code, no result or an error queues a sync task,
     * then closes after 3000 ms.
     */
    private void finishPlay() {
        if (chronometer != null) {
            chronometer.stop();
            if (isPlaying)
                totalTime += (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
            isPlaying = false;
            videoView.pause();
            convertTime = totalTime / 1000;
            // Cleared so a second call cannot report the same time twice.
            totalTime = 0;
            if (userId != -1) {
                showProgressDialog("保存学习记录中...");
                ClientApiProvider.getInstance().getClientApi().saveStudyLastTime(classId, courseId, courseware_guid, convertTime, userId, GlobalSession.getSessionId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Result>() {
                            // Keeps the last emitted result so onCompleted can check its code.
                            Result mResult;

                            // Queues the study record for a later sync when saving it now failed
                            public void addTask() {
                                SyncTaskInfo syncTaskInfo = new SyncTaskInfo();
                                TaskInfo info = new TaskInfo();
                                // The task id uses mid when it was given, otherwise cwareId.
                                info.id = mid != -1 ? mid : cwareId;
                                info.taskType = MyTaskType.TYPE_STUDY_RECORD;
                                info.userId = userId;
                                syncTaskInfo.id = info.toString();
                                syncTaskInfo.name = getIntent().getStringExtra(TITLE);
                                // Falls back to the courseware guid as the task name when no title
                                // was passed.
                                if (syncTaskInfo.name == null || "".equals(syncTaskInfo.name ))
                                    syncTaskInfo.name = courseware_guid;
                                syncTaskInfo.state = SyncTask.State.INVALID.getValue();
                                SaveStudyParamBean paramBean = new SaveStudyParamBean(classId, courseId, courseware_guid, convertTime, userId);
                                syncTaskInfo.setParamBean(paramBean);
                                syncTaskHelper.startTask(syncTaskInfo);
                            }

                            @Override
                            public void onCompleted() {
                                if (mResult != null && mResult.resultCode == 0)
                                    finishHandler.sendEmptyMessage(0);
                                else {
                                    addTask();
                                    finishHandler.sendEmptyMessageDelayed(0, 3000);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                addTask();
                                finishHandler.sendEmptyMessageDelayed(0, 3000);
                            }

                            @Override
                            public void onNext(Result result) {
                                mResult = result;
                            }
                        });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Created on the main thread without a Looper argument, so it runs there; any message hides
     * the dialog and finishes, which is how finishPlay closes the screen.
     */
    Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            hideProgressDialog();
            finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Indeterminate and cancelable are both false, so the user cannot dismiss it; the field tracks
     * only the latest dialog.
     */
    void showProgressDialog(String msg) {
        dialog = ProgressDialog.show(this, "提示", msg,false,false);
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    void hideProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
