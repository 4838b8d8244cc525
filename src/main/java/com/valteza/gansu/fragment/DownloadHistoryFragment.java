/*
 * Shows the current user's download history as a four-level tree (class, course, courseware group,
 * sub-courseware) and lets the user start, stop, resume or play each courseware download, or
 * select rows and delete their tasks. onCreate subscribes to the current-user query; a new user
 * resets paging and calls refresh, which fetches the records. handleData flattens them into
 * mResult and mHistoryBeanSparseArray, and getSyncTaskInfoByIds attaches each leaf's download task
 * to the adapter. A ContentObserver then keeps those tasks current as downloads progress. The bean
 * map, the adapter's task map and the selection array are all keyed by the leaf's resource id,
 * which is also its tree node id.
 */
package com.valteza.gansu.fragment;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.gansu.R;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.ResourceDownloadParamBean;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.DecryptActivity;
import com.valteza.gansu.activity.VideoPlayActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.history.DownloadHistoryBean;
import com.valteza.gansu.bean.history.DownloadHistoryListResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.SimpleTreeListViewAdapter;
import com.valteza.gansu.utils.ValtezaConfig;
import com.zhy.tree.bean.Node;
import com.zhy.tree.bean.TreeListViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own click listener for the row progress bars and the delete and cancel buttons, as
 * the pull-to-refresh listener, and as the handler for the container activity's right button,
 * which enters edit mode.
 */
public class DownloadHistoryFragment extends ProgressFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, ContainerActivity.ClickRightButton, View.OnClickListener {

    public static final String TAG = DownloadHistoryFragment.class.getName();

    @BindView(R.id.listView)
    ListView mListView;

    /**
     * Flat list backing the tree adapter. It is the same instance passed to MyAdapter, so changes
     * made in handleData appear after notifyDataSetChanged. It is cleared only when a page-1
     * response succeeds.
     */
    private List<DownloadHistoryBean> mResult = new ArrayList<>();
    private MyAdapter<DownloadHistoryBean> mAdapter;
    /**
     * Maps a leaf's resource id (cwareId for a group without sub-coursewares, otherwise cwaremId)
     * to its bean. onClick and getConvertView read it. Entries are overwritten on each load but
     * never removed.
     */
    private SparseArray<DownloadHistoryBean> mHistoryBeanSparseArray = new SparseArray<>();

    /**
     * Page 1 means the next successful response replaces mResult. Any higher value appends to it.
     * The value grows by one after each response with result code 0 and is reset by pull-down or a
     * user change.
     */
    private int page = 1;
    /**
     * True only between onActivityCreated and onDestroyView, so updateView and refresh touch the
     * content/empty state only while the view is installed.
     */
    private boolean createView = false;
    private View mContentView;

    SyncTaskHelper syncTaskHelper;
    ContentObserver mContentObserver;
    ProgressDialog mProgressDialog;
    /**
     * Node id to selected-for-deletion flag. Tree clicks in edit mode toggle it, getConvertView
     * reads it for the checkboxes, and cancelEditState clears it.
     */
    private SparseBooleanArray mDeleteIdsBooleanArray = new SparseBooleanArray();

    /**
     * 管理状态时所在底部出现的 删除和取消按钮
     */
    private View mPanelView;
    /**
     * Null until the user query first emits. Refresh makes no request while it is null.
     */
    private User mUser;
    private Subscription QueryCurrentUserSubscription;
    /**
     * Holds every network request so onDestroy can cancel those still pending.
     */
    private CompositeSubscription mRequestSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        mProgressDialog = AppHelper.getProgressDialog(getActivity(), false);

        // The Handler is created on the calling main thread, so onChange runs there and may touch
        // the adapter directly.
        mContentObserver = new ContentObserver(new Handler()) {

            // One Gson is kept for all change notifications, because every notification parses a
            // task id.
            Gson gson = new Gson();

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (isAdded()) {
                    // The changed uri ends with the helper's task id. parseId reads that last
                    // segment as a long, which is cast to int for the lookup.
                    int id = (int) ContentUris.parseId(uri);
                    SyncTaskInfo syncTaskInfo = syncTaskHelper.getSyncTaskInfo(id);
                    // No task for that id, such as one that was deleted, means there is nothing to
                    // update.
                    if (syncTaskInfo == null) {
                        return;
                    }

                    //更新adapter对应的SyncTaskInfo
                    TaskInfo taskInfo = gson.fromJson(syncTaskInfo.id, TaskInfo.class);
                    // Only the current user's courseware tasks for resources shown in this list are
                    // stored, as in getSyncTaskInfoByIds, so other tasks do not leak into the adapter.
                    if (mAdapter.exist(taskInfo.id) && taskInfo.userId == mUser.userId() &&
                            (taskInfo.taskType == MyTaskType.TYPE_COURSEWARE || taskInfo.taskType == MyTaskType.TYPE_COURSEWARE_MINI)) {
                        // Stores the fresh snapshot under the resource id, so the matching row
                        // redraws with the new progress and state.
                        mAdapter.putSyncTaskInfo(taskInfo.id, syncTaskHelper.getSyncTaskInfo(id));//更新adapter对应的SyncTaskInfo
                    }

                    // Redraws even when the task did not match, which is harmless because rows
                    // read whatever the adapter map holds.
                    mAdapter.notifyDataSetChanged();
                }

            }
        };
        // Registered once per fragment and unregistered in onDestroy.
        syncTaskHelper.registerDownloadObserver(mContentObserver);

        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();

        // The query emits the current user whenever the user table changes, and results are
        // delivered on the main thread.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Reloads on the first emission or when the user id changes. A repeat of
                        // the same id, or a null after a user is known, is ignored. Example: user
                        // 7 then 7 does nothing; user 7 then 9 sets page to 1 and refreshes for
                        // user 9.
                        if (mUser == null || (user != null && mUser.userId() != user.userId())) {
                            mUser = user;
                            page = 1;
                            refresh();
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_history, container, false);
        ButterKnife.bind(this, mContentView);

        // The empty view is added next to the list in the same parent so ListView can toggle its
        // visibility. It starts hidden.
        View emptyView = AppHelper.getNullDataView(getActivity(), -1, "暂无下载记录");
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(emptyView);
        mListView.setEmptyView(emptyView);

        try {
            // The constructor declares IllegalAccessException. If it is thrown, the catch below
            // only logs it and mAdapter stays null.
            mAdapter = new MyAdapter<>(mListView, getActivity(), mResult, 10);
            mListView.setAdapter(mAdapter);
            mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                @Override
                public void onClick(Node node, int position) {
                    // In edit mode, tapping a leaf flips its selection flag, and the redraw
                    // updates its checkbox. Any other click does nothing here.
                    if (node.isLeaf() && mAdapter.getEditState()) {
                        boolean selected = mDeleteIdsBooleanArray.get(node.getId());
                        mDeleteIdsBooleanArray.put(node.getId(), !selected);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Installs the content view into ProgressFragment's container. createView is set only
        // after this, so state switches never precede it.
        setContentView(mContentView);
        createView = true;
    }

    @Override
    public void refresh() {
        super.refresh();
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        if (mUser != null) {
            // The request runs on the IO thread and is added to mRequestSubscriptions for
            // cancellation. Completion and error both end in updateView, and an error also shows a
            // network-error toast.
            mRequestSubscriptions.add(ClientApiProvider.getInstance().getClientApi()
                    .getDownRecord((int) mUser.userId(), GlobalSession.getSessionId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<DownloadHistoryListResult, List<DownloadHistoryBean>>() {
                        @Override
                        public List<DownloadHistoryBean> call(DownloadHistoryListResult downloadHistoryListResult) {
                            return handleData(downloadHistoryListResult);
                        }
                    })
                    .subscribe(new Observer<List<DownloadHistoryBean>>() {
                        @Override
                        public void onCompleted() {
                            updateView();
                        }

                        @Override
                        public void onError(Throwable e) {
                            updateView();
                            Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(List<DownloadHistoryBean> historyBeanList) {


                        }
                    }));
        }

    }

    /**
     * Flattens the class, course, courseware and sub-courseware levels into one list of beans
     * whose (id, parent id) pairs form the tree. Runs on the main thread, since it mutates mResult
     * and the adapter's task map that the list reads while it draws.
     */
    private List<DownloadHistoryBean> handleData(DownloadHistoryListResult downloadHistoryListResult) {

        // Collects the ids of every downloadable leaf so their download tasks can be looked up in
        // one pass.
        List<Integer> resIds = new ArrayList<>();

        // A null result or a non-zero result code leaves mResult and page unchanged. The task map
        // below is still rebuilt, from an empty id list.
        if (downloadHistoryListResult != null && downloadHistoryListResult.resultCode == 0) {
            if (1 == page) {
                mResult.clear();
            }

            if (downloadHistoryListResult.data != null) {
                List<DownloadHistoryListResult.Data> data = downloadHistoryListResult.data;
                for (int i = 0; i < data.size(); i++) {//DownloadHistoryListResult.Data
                    DownloadHistoryListResult.Data course = data.get(i);
                    // Class rows are roots with parent id 0. Course rows point to the class, and
                    // group rows point to the course.
                    mResult.add(new DownloadHistoryBean(course.classId, 0, course.className));

                    List<DownloadHistoryListResult.CourseList> courseList = course.courseList;
                    if (courseList != null) {
                        for (int j = 0; j < courseList.size(); j++) {//DownloadHistoryListResult.CourseList
                            DownloadHistoryListResult.CourseList courseCatalog = courseList.get(j);
                            mResult.add(new DownloadHistoryBean(courseCatalog.courseId, course.classId, courseCatalog.courseName));

                            List<DownloadHistoryListResult.CourseWareList> cwareList = courseCatalog.cwareList;
                            if (cwareList != null) {
                                for (int k = 0; k < cwareList.size(); k++) {//DownloadHistoryListResult.CourseWareList
                                    DownloadHistoryListResult.CourseWareList courseWareGroup = cwareList.get(k);
                                    DownloadHistoryBean downloadHistoryBean = new DownloadHistoryBean(courseWareGroup.cwareId, courseCatalog.courseId, courseWareGroup.cwareName);
                                    mResult.add(downloadHistoryBean);

                                    List<DownloadHistoryListResult.CwaremList> cwaremList = courseWareGroup.cwaremList;
                                    if (cwaremList == null) {
                                        // A group without a sub-courseware list is itself the
                                        // downloadable leaf, so it gets size, ids and path. An
                                        // empty size string counts as 0 bytes. For example, "2048"
                                        // is passed as 2048 to formatFileSize.
                                        downloadHistoryBean.fileSize = AppHelper.formatFileSize(TextUtils.isEmpty(courseWareGroup.cwareSize) ? 0 : Long.parseLong(courseWareGroup.cwareSize));
                                        downloadHistoryBean.classId = course.classId;
                                        downloadHistoryBean.courseId = courseCatalog.courseId;
                                        downloadHistoryBean.cwareId = courseWareGroup.cwareId;
                                        // Mid -1 marks a whole courseware. onClick then downloads
                                        // it under cwareId with TYPE_COURSEWARE, and the file
                                        // names get no "_Mid" part.
                                        downloadHistoryBean.Mid = -1;
                                        downloadHistoryBean.path = courseWareGroup.playUrl;
                                        downloadHistoryBean.guid = courseWareGroup.cwareGUID;

                                        mHistoryBeanSparseArray.put(courseWareGroup.cwareId, downloadHistoryBean);
                                        resIds.add(courseWareGroup.cwareId);

                                    } else {

                                        for (int l = 0; l < cwaremList.size(); l++) {//DownloadHistoryListResult.CwaremList 实现类似 Node
                                            DownloadHistoryListResult.CwaremList courseWare = cwaremList.get(l);
                                            if (courseWare != null) {
                                                // Each sub-courseware is a leaf under its group,
                                                // with its own id as both node id and Mid.
                                                DownloadHistoryBean courseWareBean = new DownloadHistoryBean(courseWare.cwaremId, courseWareGroup.cwareId, courseWare.cwaremName);
                                                mResult.add(courseWareBean);

                                                courseWareBean.fileSize = AppHelper.formatFileSize(TextUtils.isEmpty(courseWare.cwaremSize) ? 0 : Long.parseLong(courseWare.cwaremSize));

                                                courseWareBean.classId = course.classId;
                                                courseWareBean.courseId = courseCatalog.courseId;
                                                courseWareBean.cwareId = courseWareGroup.cwareId;
                                                courseWareBean.Mid = courseWare.cwaremId;
                                                courseWareBean.path = courseWare.MplayUrl;
                                                courseWareBean.guid = courseWare.cwaremGuid;

                                                mHistoryBeanSparseArray.put(courseWare.cwaremId, courseWareBean);
                                                resIds.add(courseWare.cwaremId);

                                                // Flags the last list index so getConvertView can
                                                // round that row's bottom. With 3 entries, only l ==
                                                // 2 is flagged; if that last entry is null, no bean
                                                // in the group gets the flag.
                                                if (l == cwaremList.size() - 1) {
                                                    courseWareBean.isLastCourseWareInGroup = true;//给幅度无根据子节点数目来判断最后条目添加背景提供依据
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Counts successful responses only. The next load appends unless page is reset to 1.
            page++;
        }

        //获取这些id在SyncTaskHelper对应的SyncTaskInfo
        mAdapter.setSyncTaskInfoSparseArray(getSyncTaskInfoByIds(resIds.toArray(new Integer[resIds.size()])));

        // Returns mResult itself. onNext ignores the value, and the redraw happens in updateView.
        return mResult;
    }

    /**
     * Builds a map from each requested resource id to the current user's download task for it, or
     * null when none exists.
     */
    private SparseArray<SyncTaskInfo> getSyncTaskInfoByIds(Integer[] resIds) {
        //对资源的id进行排序
        Arrays.sort(resIds);

        //取得这些id对应的SyncTaskInfo
        SparseArray<SyncTaskInfo> syncTaskInfoSparse = new SparseArray<>();
        // Every requested id becomes a key even without a task, so exist() accepts later updates
        // for a leaf whose download has not started yet.
        for (int id : resIds) {
            syncTaskInfoSparse.put(id, null);
        }

        //获取全部SyncTaskInfo
        List<SyncTaskInfo> syncTaskInfos = syncTaskHelper.getAllSyncTaskInfo();

        //对这些SyncTaskInfo对应的TaskInfo 解析后归类
        Gson gson = new Gson();
        for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
            TaskInfo taskInfo = gson.fromJson(syncTaskInfo.id, TaskInfo.class);
            // Keeps only the current user's courseware and sub-courseware tasks, the same filter
            // the content observer applies.
            if (taskInfo.userId == mUser.userId() &&
                    (taskInfo.taskType == MyTaskType.TYPE_COURSEWARE || taskInfo.taskType == MyTaskType.TYPE_COURSEWARE_MINI)) {

                int resId = taskInfo.id;//这里的SyncTaskInfo是课件的

                // A non-negative index means the task's resource is in this list. Example: resIds
                // [12, 40, 57]; a task for 40 gives index 1 and is stored; a task for 41 gives a
                // negative index and is skipped. If two tasks share an id, the later one wins.
                int index = Arrays.binarySearch(resIds, resId);
                if (index >= 0) {
                    syncTaskInfoSparse.put(resId, syncTaskInfo);
                }
            }
        }
        return syncTaskInfoSparse;
    }

    private void updateView() {
        // Touches content state only while the view exists. A response arriving after
        // onDestroyView changes data but not the screen.
        if (createView) {
            if (hasData()) {
                mAdapter.notifyDataSetChanged();
                if (hasMore()) {
                }
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    private boolean hasData() {
        return mResult != null;
    }

    private boolean hasMore() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resets paging so the next successful response replaces the list instead of appending to
        // it.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Keeps the current page, so a successful response is appended to mResult.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updateView and refresh from switching content state on a view that no longer
        // exists.
        createView = false;
    }

    @Override
    public void onDestroy() {
        // The observer and the user query are made in onCreate, so they last as long as the
        // fragment, and so do the requests, whose results may come after the view is gone.
        syncTaskHelper.unregisterDownloadObserver(mContentObserver);
        if (!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        // Cancels pending requests. A CompositeSubscription that has been unsubscribed also
        // unsubscribes anything added to it later.
        mRequestSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void clickRightButton() {
        // Enters edit mode only when the list has rows and edit mode is not already on.
        if (!mAdapter.getEditState() && mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.setEditState(true);
            mAdapter.notifyDataSetChanged();
            if (mPanelView == null) {
                // A ViewStub can be inflated once, so the panel is kept and only shown again on
                // later entries into edit mode.
                ViewStub vStub = (ViewStub) mContentView.findViewById(R.id.vs_bottom);
                mPanelView = vStub.inflate();

                mPanelView.findViewById(R.id.tv_delete).setOnClickListener(this);
                mPanelView.findViewById(R.id.tv_cancel).setOnClickListener(this);

            } else {
                mPanelView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pb_download://下载状态按钮
                // The tag is the row's tree node, set in getConvertView. Its id is the leaf's
                // resource id.
                Node node = (Node) v.getTag();

                DownloadHistoryBean downloadHistoryBean = mHistoryBeanSparseArray.get(node.getId());
                // Only leaves with a bean are downloadable. Class, course and group nodes are
                // ignored.
                if (node.isLeaf() && downloadHistoryBean != null) {
                    int cwareId = downloadHistoryBean.cwareId;
                    int Mid = downloadHistoryBean.Mid;
                    String name = downloadHistoryBean.name;
                    String path = downloadHistoryBean.path;
                    String guid = downloadHistoryBean.guid;

                    // The adapter's task map uses the same resource-id keys as the bean map.
                    SyncTaskInfo syncTaskInfo = mAdapter.getSyncTaskInfo(node.getId());

                    // Example: cwareId 12 with Mid -1 gives resId 12; Mid 57 gives resId 57.
                    int resId = (Mid == -1) ? cwareId : Mid;
                    // The leaf has no task yet, so a new one is created for the current user and
                    // started.
                    if (syncTaskInfo == null) {
                        syncTaskInfo = new SyncTaskInfo();

                        TaskInfo taskInfo = new TaskInfo();
                        taskInfo.id = resId;
                        taskInfo.taskType = (Mid == -1) ? MyTaskType.TYPE_COURSEWARE : MyTaskType.TYPE_COURSEWARE_MINI;
                        taskInfo.userId = (int) mUser.userId();
                        // The id string is later parsed back with Gson as a TaskInfo, by the
                        // observer and getSyncTaskInfoByIds, so it must be valid TaskInfo JSON for
                        // those filters to match.
                        syncTaskInfo.id = taskInfo.toString();

                        Log.d(TAG, "--->syncTaskInfo.id = " + syncTaskInfo.id);

                        syncTaskInfo.name = name;
                        // The task starts as INVALID and its state is then managed by the helper.
                        syncTaskInfo.state = SyncTask.State.INVALID.getValue();

                        // Destination is the download path followed by class/course/cware and an
                        // optional _Mid suffix. Example: classId 3, courseId 8, cwareId 12, Mid 57
                        // gives <download path>3/8/12_57.<VideoSuffix>; with Mid -1 it gives
                        // …/3/8/12.<VideoSuffix>.
                        ResourceDownloadParamBean resourceDownloadParamBean = new ResourceDownloadParamBean(downloadHistoryBean.classId, downloadHistoryBean.courseId, cwareId, Mid, path,
                                ValtezaConfig.getInstance().getCoursewareDownloadPath() + downloadHistoryBean.classId
                                        + File.separator + downloadHistoryBean.courseId + File.separator + cwareId
                                        + ((Mid == -1) ? "" : "_" + Mid) + "." + getString(R.string.VideoSuffix),
                                (int) mUser.userId());
                        syncTaskInfo.setParamBean(resourceDownloadParamBean);
                        //开始下载
                        syncTaskHelper.startTask(syncTaskInfo);
                    } else {
                        //判断状态
                        if (SyncTask.State.START.getValue() == syncTaskInfo.state) {
                            //停止
                            syncTaskHelper.stopTask(syncTaskInfo);
                        } else {
                            // A finished download goes through DecryptActivity, which gets the
                            // encrypted file from the task's stored parameters and a temporary
                            // output path.
                            if (syncTaskInfo.progress >= 100) {
                                //解密观看
                                ResourceDownloadParamBean resourceDownloadParamBean = new ResourceDownloadParamBean();
                                resourceDownloadParamBean.parse(syncTaskInfo.param);
                                // Temporary output in the cache directory. Example: cwareId 12,
                                // Mid 57 gives <cache>/temp12_57.mp4; with Mid -1 it gives
                                // <cache>/temp12.mp4.
                                String destPath = ValtezaConfig.getInstance().getCachePath() + File.separator + "temp" + cwareId + ((Mid == -1) ? "" : "_" + Mid) + ".mp4";
                                Intent intent = new Intent(getActivity(), DecryptActivity.class);
                                // DecryptActivity is given VideoPlayActivity's class name and,
                                // under BUNDLE, the extras for that activity.
                                intent.putExtra(DecryptActivity.CLASSNAME, VideoPlayActivity.class.getName());
                                intent.putExtra(DecryptActivity.PATH, resourceDownloadParamBean.getDestPath());
                                intent.putExtra(DecryptActivity.DESTPATH, destPath);

                                Bundle bundle = new Bundle();
                                bundle.putString(VideoPlayActivity.TITLE, name);
                                bundle.putInt(VideoPlayActivity.CLASSID, downloadHistoryBean.classId);
                                bundle.putInt(VideoPlayActivity.COURSEID, downloadHistoryBean.courseId);
                                bundle.putInt(VideoPlayActivity.CWAREID, cwareId);
                                bundle.putInt(VideoPlayActivity.MID, Mid);
                                bundle.putString(VideoPlayActivity.COURSEWARE_GUID, guid);
                                intent.putExtra(DecryptActivity.BUNDLE, bundle);
                                startActivity(intent);
                            } else {//开始下载
                                syncTaskHelper.startTask(syncTaskInfo);
                            }
                        }
                    }
                }
                break;

            case R.id.tv_delete:

                mProgressDialog.setMessage("删除中");
                mProgressDialog.show();

                // No scheduler is set, so the mapping and the observer run synchronously on the
                // main thread before this case breaks.
                Observable.just(mDeleteIdsBooleanArray)
                        .map(new Func1<SparseBooleanArray, Integer>() {
                            @Override
                            public Integer call(SparseBooleanArray sparseBooleanArray) {
                                int deleteCount = 0;
                                if (null != sparseBooleanArray && sparseBooleanArray.size() != 0) {
                                    // Only keys with a true value are deleted. Example: {12: true,
                                    // 40: false, 57: true} deletes 12 and 57 and returns 2.
                                    for (int i = 0; i < mDeleteIdsBooleanArray.size(); i++) {

                                        //移除所有需要删除的项
                                        if (mDeleteIdsBooleanArray.valueAt(i)) {
                                            // The key is a node id, which deleteTask uses as a
                                            // resource id in the adapter's task map.
                                            deleteTask(mDeleteIdsBooleanArray.keyAt(i));
                                            deleteCount++;
                                        }
                                    }
                                }
                                return deleteCount;
                            }
                        })
                        .subscribe(new Observer<Integer>() {
                            @Override
                            public void onCompleted() {
                                mProgressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                mProgressDialog.dismiss();
                            }

                            @Override
                            public void onNext(Integer deleteCount) {
                                // With nothing selected, a toast says so and edit mode stays on.
                                // Otherwise the count is shown and edit mode ends.
                                if (deleteCount==0) {
                                    Toast.makeText(getActivity(), "还未选择项目", Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(getActivity(), "成功删除了" + deleteCount + "项", Toast.LENGTH_SHORT).show();
                                    cancelEditState();
                                }

                            }
                        });

                break;
            case R.id.tv_cancel:
                cancelEditState();
                break;

            default:
                break;
        }
    }

    private void cancelEditState() {
        // Clears all selections, hides the bottom panel if it was ever inflated, and redraws rows
        // without checkboxes.
        mDeleteIdsBooleanArray.clear();

        if(null!=mPanelView){
            mPanelView.setVisibility(View.GONE);
        }
        //取消编辑状态
        mAdapter.setEditState(false);
        mAdapter.notifyDataSetChanged();
    }

    private void deleteTask(int id) {
        // Hands the task stored for this resource id to the helper for deletion, then drops it
        // from the adapter map so the row reads as never downloaded.
        SyncTaskInfo syncTaskInfo = mAdapter.getSyncTaskInfo(id);
        syncTaskHelper.deleteTask(syncTaskInfo);
        mAdapter.removeSyncTaskInfo(id);
    }

    /**
     * Adds edit mode and per-level row layouts to the tree adapter. The task map it reads and
     * writes belongs to SimpleTreeListViewAdapter.
     */
    class MyAdapter<T> extends SimpleTreeListViewAdapter<T> {

        /**
         * Read by getConvertView to show checkboxes and to choose between wiring and disabling the
         * progress bar.
         */
        private boolean isEditState = false;

        public MyAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel) throws IllegalArgumentException,
                IllegalAccessException {
            super(tree, context, datas, defaultExpandLevel);
        }

        public void setEditState(boolean editState) {
            isEditState = editState;
        }

        public boolean getEditState() {
            return isEditState;
        }

        /**
         * 可以有多个不同的布局，根据的Java对象的属性不同需要重写这个方法，做特定Layout布局
         */
        @Override
        public View getConvertView(final Node node, int position, View convertView, ViewGroup parent) {
            // Only the fields for the chosen layout are set. The others stay null, and the null
            // checks below skip those widgets.
            ViewHolder holder;
            if (convertView != null && convertView == null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                switch (node.getLevel()) {
                    case 0://课程名称
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_course_item, null);
                        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_course);
                        // The arrow is visible only while the node is expanded.
                        convertView.findViewById(R.id.iv_arrow).setVisibility(node.isExpand() ? View.VISIBLE : View.GONE);
                        break;
                    case 1://课程目录
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_course_catalog_item, null);
                        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_catalog);
                        convertView.findViewById(R.id.iv_arrow).setVisibility(node.isExpand() ? View.VISIBLE : View.GONE);
                        break;
                    case 2://一节课（一个课件组）
                        // A level-2 leaf is a group without sub-coursewares, drawn as a courseware
                        // row with a spacer and the course background.
                        if(node.isLeaf()){//当一个课件组中只有一个课件的时候
                            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_courseware_item, null);
                            convertView.findViewById(R.id.tv_space).setVisibility(View.VISIBLE);
                            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_title);
                            holder.tv_fileSize = (TextView) convertView.findViewById(R.id.tv_msg);
                            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                            holder.pb_download = (ProgressBar) convertView.findViewById(R.id.pb_download);
                            holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
                            holder.tv_play = (TextView) convertView.findViewById(R.id.tv_play);

                            convertView.findViewById(R.id.llyt_item).setBackgroundResource(R.drawable.course_bg);

                        }else{
                            // A group with sub-coursewares shows its child count and an up or down
                            // arrow depending on whether it is expanded.
                            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_courseware_group_item, null);
                            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_group);
                            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);

                            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(node.isExpand() ? R.mipmap.arrow_up : R.mipmap.arrow_down);
                        }
                        break;
                    case 3://一节课（一个课件组中的所有单个课件）
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_courseware_item, null);
                        convertView.findViewById(R.id.tv_space).setVisibility(View.GONE);
                        // Every level-3 node is a sub-courseware bean, so the lookup is expected
                        // to find one. The last row in its group gets a rounded bottom; the others
                        // get a bottom line.
                        boolean isLastCourseWareInGroup = mHistoryBeanSparseArray.get(node.getId()).isLastCourseWareInGroup;
                        if (isLastCourseWareInGroup) {
                            convertView.findViewById(R.id.llyt_item).setBackgroundResource(R.drawable.bottom_round_bg);
                        } else {
                            convertView.findViewById(R.id.llyt_item).setBackgroundResource(R.drawable.bottom_line_bg);
                        }

                        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_title);
                        holder.tv_fileSize = (TextView) convertView.findViewById(R.id.tv_msg);
                        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                        holder.pb_download = (ProgressBar) convertView.findViewById(R.id.pb_download);
                        holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
                        holder.tv_play = (TextView) convertView.findViewById(R.id.tv_play);

                        break;
                }

                convertView.setTag(holder);
            }

            holder.tv_name.setText(node.getName());
            if (node.getLevel() == 2 && holder.tv_count != null) {
                // Example: a group with 3 sub-coursewares shows "3节".
                holder.tv_count.setText(node.getChildren().size() + "节");
            }


            if (holder.checkBox != null) {
                holder.checkBox.setVisibility(isEditState ? View.VISIBLE : View.GONE);
                // A node that was never toggled reads false, so it starts unchecked.
                holder.checkBox.setChecked(mDeleteIdsBooleanArray.get(node.getId()));
            }


            // Only courseware rows have the download widgets; class, course and group rows have no
            // progress bar, even when nothing is below them.
            if (node.isLeaf() && holder.pb_download != null) {
                DownloadHistoryBean bean = mHistoryBeanSparseArray.get(node.getId());

                if (holder.tv_fileSize != null) {
                    // A leaf without a bean shows "0B".
                    holder.tv_fileSize.setText(bean == null ? "0B" : bean.fileSize);
                }

                //设置下载状态
                updateSyncTaskInfo(node, holder);

                // Outside edit mode, taps on the progress bar go to the fragment's onClick. In
                // edit mode the bar is disabled so taps only toggle selection.
                if (!isEditState) {
                    holder.pb_download.setOnClickListener(DownloadHistoryFragment.this);
                } else {
                    holder.pb_download.setEnabled(false);
                }

                // onClick reads this tag to find the node and its resource id.
                holder.pb_download.setTag(node);

            }

            return convertView;
        }

        private void updateSyncTaskInfo(Node node, ViewHolder holder) {
            // Shows one of four states. No task gives a full bar labelled "下载". Complete gives
            // 100% plus the play label. Running shows the percent, and any other state shows "继续".
            // Example: progress 37 while START shows "37%"; 37 while stopped shows "继续".
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(node.getId());
            if (syncTaskInfo != null) {
                //判断是否已经下载完了
                if (syncTaskInfo.progress >= 100) {
                    holder.pb_download.setProgress(100);
                    holder.tv_progress.setText("100%");
                    holder.tv_play.setVisibility(View.VISIBLE);
                } else {
                    holder.pb_download.setProgress(syncTaskInfo.progress);
                    holder.tv_progress.setText(syncTaskInfo.state == SyncTask.State.START.getValue()
                            ? syncTaskInfo.progress + "%" : "继续");
                    holder.tv_play.setVisibility(View.GONE);

                }
            } else {//没有下载过资源
                holder.pb_download.setProgress(100);
                holder.tv_progress.setText("下载");
                holder.tv_play.setVisibility(View.GONE);

            }
        }

        /**
         * True when resId is a key in the adapter's task map, even if its value is null, as
         * getSyncTaskInfoByIds seeds every listed id.
         */
        public boolean exist(int resId) {
            SparseArray<SyncTaskInfo> syncTaskInfoSparseArray = getAllSyncTaskInfo();
            if (syncTaskInfoSparseArray != null && syncTaskInfoSparseArray.indexOfKey(resId) >= 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 4;
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        /**
         * Caches the widgets of one row. Which fields are set depends on the row's level and
         * layout.
         */
        private final class ViewHolder {
            TextView tv_name;
            TextView tv_fileSize;
            TextView tv_count;
            ProgressBar pb_download;
            CheckBox checkBox;
            TextView tv_progress;
            TextView tv_play;
        }
    }

}
