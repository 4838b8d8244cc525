/*
 * Shows a pull-to-refresh, expandable list of the coursewares for one class and course, and lets
 * each entry be downloaded, paused, resumed or played. The current-user query started in onCreate
 * triggers refresh(). refresh() and more() fetch pages of 25 on an IO thread.
 * catalogueResultHandler then attaches a map from resource id to download task, and the observers
 * store or merge the result into courseCatalogueResult before updateView redraws. A
 * ContentObserver on the download helper patches single map entries as tasks change. MyAdapter and
 * onClick read that same shared result, and the tag on each download button tells onClick which
 * row was pressed.
 */
package com.valteza.gansu.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.FileUtils;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.ResourceDownloadParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.DecryptActivity;
import com.valteza.gansu.activity.VideoPlayActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.CourseCatalogueResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Description: 课件Fragment<p>
 */
public class CoursewaresFragment extends ProgressFragment implements AdapterView.OnItemClickListener, View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
    /**
     * Bound in onCreateView. updateView switches its mode between pull-down only and both
     * directions, depending on hasMore().
     */
    @BindView(R.id.listView)
    PullToRefreshExpandableListView pullToRefreshExpandableListView;
    /**
     * Inflated in onCreateView but handed to ProgressFragment only in onActivityCreated, through
     * setContentView.
     */
    private View contentView;
    private MyAdapter myAdapter;
    /**
     * Both ids are -1 when the fragment has no arguments. Both are sent unchanged with every page
     * request.
     */
    private int classId;
    private int courseId;
    private static final String CLASS_ID = "classId";
    private static final String COURSE_ID = "courseId";
    /**
     * Number of the last page merged. refresh() resets it to 1, and more() asks for page + 1. For
     * example, after a refresh, more() requests page 2 and a successful answer moves page to 2.
     */
    private int page = 1;
    /**
     * contentview是否被创建
     */
    private boolean createView = false;

    /**
     * 用户信息
     */
    private Subscription QueryCurrentUserSubscription;
    /**
     * Collects every in-flight page request so onDestroy can cancel them all at once.
     */
    private CompositeSubscription requestSubscriptions = new CompositeSubscription();
    /**
     * Set only by the user query. refresh(), more(), onClick and both task filters dereference it,
     * so a user must have arrived before they run.
     */
    private User mUser;
    /**
     * The list shared with MyAdapter. A successful refresh replaces it, and more() extends it in
     * place. Its syncTaskInfoSparseArray maps each listed resource id to its download task, or to
     * null.
     */
    private CourseCatalogueResult courseCatalogueResult;

    /**
     * Obtained from the hosting activity as a system service. It supplies task lists and lookups,
     * and starts and stops downloads.
     */
    SyncTaskHelper syncTaskHelper;
    ContentObserver contentObserver;

    /**
     * Builds the arguments that onCreate reads back. The caller attaches them with setArguments.
     */
    public static Bundle getBundle(int classId, int courseId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CLASS_ID, classId);
        bundle.putInt(COURSE_ID, courseId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classId = (getArguments() == null) ? -1 : getArguments().getInt(CLASS_ID);
        courseId = (getArguments() != null) ? getArguments().getInt(COURSE_ID) : -1;
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Every non-null user the query emits on the main thread triggers refresh(). The first
        // load starts here, and a later change of user reloads the list.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                if (user != null) {
                    mUser = user;
                    refresh();
                }
            }
        });
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        // The Handler is created on the thread running onCreate, so onChange runs there too, the
        // same thread on which the adapter reads the map.
        contentObserver = new ContentObserver(new Handler()) {
            Gson gson = new Gson();

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // The changed uri must end in a numeric id, which is the helper's download id used
                // for the lookup.
                int download_id = (int) ContentUris.parseId(uri);
                SyncTaskInfo syncTaskInfo = syncTaskHelper.getSyncTaskInfo(download_id);
                if (syncTaskInfo != null) {
                    // syncTaskInfo.id holds a TaskInfo as JSON, from which the resource id, owner
                    // and task type are read.
                    TaskInfo taskInfo = gson.fromJson(syncTaskInfo.id, TaskInfo.class);
                    // A task is stored only when its id already has a slot from
                    // catalogueResultHandler and, as there, it is a courseware task of the current
                    // user. The list is redrawn on every change in any case.
                    if (myAdapter.exist(taskInfo.id) && taskInfo.userId == mUser.userId() && (taskInfo.taskType == MyTaskType.TYPE_COURSEWARE || taskInfo.taskType == MyTaskType.TYPE_COURSEWARE_MINI)) {
                        // A fresh lookup is stored, replacing the earlier snapshot held for that
                        // resource.
                        myAdapter.putSyncTaskInfo(taskInfo.id, syncTaskHelper.getSyncTaskInfo(download_id));
                    }
                    myAdapter.notifyDataSetChanged();
                }
            }
        };
        // Stays registered until onDestroy.
        syncTaskHelper.registerDownloadObserver(contentObserver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_coursewares, container, false);
        ButterKnife.bind(this, contentView);
        // Starts with pull-down only; pull-up is enabled by updateView once a loaded result
        // reports more data.
        pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshExpandableListView.setOnRefreshListener(this);
        myAdapter = new MyAdapter();
        pullToRefreshExpandableListView.getRefreshableView().setAdapter(myAdapter);
        // Returns ProgressFragment's own frame; contentView is installed into it later, in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From here on, refresh() and updateView may touch the views.
        setContentView(contentView);
        createView = true;
    }

    /**
     * A stored result always has resultCode 0, because onNext keeps only those, so in practice
     * this checks whether anything has loaded.
     */
    private boolean hasData() {
        return courseCatalogueResult != null && courseCatalogueResult.resultCode == 0;
    }

    /**
     * pagerCount is summed over the pages merged, and dataCount is the server's latest total. For
     * example, 25 + 25 = 50 against 60 means another page exists. It dereferences the result, so
     * call it only after hasData().
     */
    private boolean hasMore() {
        return courseCatalogueResult.pagerCount < courseCatalogueResult.dataCount;
    }

    @Override
    public void refresh() {
        // Shows the empty or loading state only when nothing has loaded yet, so a pull-down over
        // existing rows keeps them visible.
        super.refresh();
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // Always requests page 1 with 25 entries. The network call runs on IO and both callbacks
        // run on the main thread. doOnNext runs before onNext, so the result already carries its
        // task map when it is stored.
        requestSubscriptions.add(ClientApiProvider.getInstance().getClientApi().getCoursewares(classId, courseId, (int) mUser.userId(), 1, 25, GlobalSession.getSessionId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(catalogueResultHandler).subscribe(new Observer<CourseCatalogueResult>() {
            @Override
            public void onCompleted() {
                // Called on both completion and error, so the pull indicator and loading state are
                // settled either way.
                updateView();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                updateView();
                Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(CourseCatalogueResult courseCatalogueResult) {
                // A response with a non-zero code leaves the previous list in place; updateView
                // still runs on completion.
                if (courseCatalogueResult != null && courseCatalogueResult.resultCode == 0) {
                    CoursewaresFragment.this.courseCatalogueResult = courseCatalogueResult;
                    page = 1;
                }
            }
        }));
    }

    /**
     * Loads the next page and merges it into the stored result. It is reachable only by pull-up,
     * which updateView enables only after a successful load, so the stored result is non-null
     * here.
     */
    public void more() {
        requestSubscriptions.add(ClientApiProvider.getInstance().getClientApi().getCoursewares(classId, courseId, (int) mUser.userId(), page + 1, 25, GlobalSession.getSessionId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(catalogueResultHandler).subscribe(new Observer<CourseCatalogueResult>() {
            @Override
            public void onCompleted() {
                updateView();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                updateView();
                Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(CourseCatalogueResult courseCatalogueResult) {
                if (courseCatalogueResult != null && courseCatalogueResult.resultCode == 0) {
                    if (courseCatalogueResult.data != null)
                        CoursewaresFragment.this.courseCatalogueResult.data.addAll(courseCatalogueResult.data);
                    // pagerCount accumulates the entries received, while dataCount is overwritten
                    // with the latest total; hasMore() compares the two.
                    CoursewaresFragment.this.courseCatalogueResult.pagerCount += courseCatalogueResult.pagerCount;
                    CoursewaresFragment.this.courseCatalogueResult.dataCount = courseCatalogueResult.dataCount;
                    //将syncTaskInfoSparseArray 也merge下
                    for (int i = courseCatalogueResult.syncTaskInfoSparseArray.size() - 1; i >= 0; i--) {
                        CoursewaresFragment.this.courseCatalogueResult.syncTaskInfoSparseArray.put(courseCatalogueResult.syncTaskInfoSparseArray.keyAt(i), courseCatalogueResult.syncTaskInfoSparseArray.valueAt(i));
                    }
                    // Advances only on success, so a failed pull-up retries the same page.
                    page++;
                }
            }
        }));
    }

    /**
     * This handler runs through doOnNext on the main thread, where the download helper's task list
     * it reads is changed. It builds a map from each resource id to its SyncTaskInfo. Results with
     * a non-zero resultCode are passed through unchanged.
     */
    Action1 catalogueResultHandler = new Action1<CourseCatalogueResult>() {
        @Override
        public void call(CourseCatalogueResult courseCatalogueResult) {
            if (courseCatalogueResult == null || courseCatalogueResult.resultCode != 0) {
                return;
            }

            // An empty page still gets an empty map, so the adapter and exist() can read it
            // without a null check.
            if (courseCatalogueResult.data == null || courseCatalogueResult.data.size() == 0) {
                courseCatalogueResult.syncTaskInfoSparseArray = new SparseArray<>();
                return;
            }

            // Counts one slot for each childless group and one for each child. For example, groups
            // with 0, 3 and 0 children give 1 + 3 + 1 = 5.
            int length = 0;
            for (CourseCatalogueResult.Group group : courseCatalogueResult.data) {
                if (group.CourseWareMList == null || group.CourseWareMList.size() == 0) {
                    length++;
                } else {
                    length += group.CourseWareMList.size();
                }
            }

            int[] resIds = new int[length];
            int i = 0;
            for (CourseCatalogueResult.Group group : courseCatalogueResult.data) {
                if (group.CourseWareMList == null || group.CourseWareMList.size() == 0) {
                    // A childless group is itself the downloadable resource, keyed by cwareId.
                    resIds[i++] = group.cwareId;
                } else {
                    for (CourseCatalogueResult.Item item : group.CourseWareMList) {
                        resIds[i++] = item.Mid;
                        // Back link that onClick uses to get a child's cwareId and GUID.
                        item.group = group;
                    }
                }
            }

            // Sorted so that Arrays.binarySearch below gives correct results.
            Arrays.sort(resIds);
            SparseArray<SyncTaskInfo> syncTaskInfoSparse = new SparseArray<>();
            for (int resId : resIds) {
                // Every listed id gets a key with a null value. exist() relies on the key being
                // present, and a null value is shown as not downloaded. Duplicate ids collapse
                // into one key.
                syncTaskInfoSparse.put(resId, null);
            }

            List<SyncTaskInfo> syncTaskInfos = syncTaskHelper.getAllSyncTaskInfo();
            Gson gson = new Gson();
            for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
                TaskInfo taskInfo = gson.fromJson(syncTaskInfo.id, TaskInfo.class);
                // Only courseware tasks of the current user count; tasks of other users or types
                // are ignored.
                if (taskInfo.userId == mUser.userId() && (taskInfo.taskType == MyTaskType.TYPE_COURSEWARE || taskInfo.taskType == MyTaskType.TYPE_COURSEWARE_MINI)) {
                    int resId = taskInfo.id;
                    int index = Arrays.binarySearch(resIds, resId);
                    // Tasks whose resource is not on this page are dropped.
                    if (index >= 0) {
                        syncTaskInfoSparse.put(resId, syncTaskInfo);
                    }
                }
            }
            courseCatalogueResult.syncTaskInfoSparseArray = syncTaskInfoSparse;
        }
    };

    /**
     * Does nothing when no view exists. With data, it ends the pull, redraws, picks the pull mode
     * and shows the content. Without data, it shows the empty and network-error state.
     */
    private void updateView() {
        if (createView) {
            if (hasData()) {
                pullToRefreshExpandableListView.onRefreshComplete();
                myAdapter.notifyDataSetChanged();
                if (hasMore()) {
                    pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    /**
     * Opens ContainerActivity hosting CourseDetailsFragment under a fixed title; the clicked
     * position and id are not passed on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.TITLE, getString(R.string.title));
        intent.putExtra(ContainerActivity.CLASS_NAME, CourseDetailsFragment.class.getName());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once this is false, late responses no longer touch the destroyed views.
        createView = false;
    }

    @Override
    public void onDestroy() {
        // This stops the user query from calling refresh() after the fragment is gone, the
        // requests from reporting to it and the download observer registered in onCreate.
        if (!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        requestSubscriptions.unsubscribe();
        syncTaskHelper.unregisterDownloadObserver(contentObserver);
        super.onDestroy();
    }

    /**
     * Handles the download button of both downloadable group rows and child rows. getGroupView or
     * getChildView set the button's tag to the Group or Item it shows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pb_download:
                Object tag = v.getTag();
                int cwareId;
                int midId;
                int resId;
                String cwareName;
                String playUrl;
                String cwareGuid;
                if (tag instanceof CourseCatalogueResult.Group) {
                    CourseCatalogueResult.Group group = (CourseCatalogueResult.Group) tag;
                    cwareId = group.cwareId;
                    // A midId of -1 marks a whole courseware with no sub-item, and it later
                    // selects TYPE_COURSEWARE and omits the "_mid" part of file names.
                    midId = -1;
                    resId = group.cwareId;
                    cwareName = group.cwareName;
                    playUrl = group.playUrl;
                    cwareGuid = group.cwareGUID;
                } else if (tag instanceof CourseCatalogueResult.Item) {
                    CourseCatalogueResult.Item item = (CourseCatalogueResult.Item) tag;
                    // cwareId comes through the back link set in catalogueResultHandler, while the
                    // resource is keyed by the child's Mid.
                    cwareId = item.group.cwareId;
                    midId = item.Mid;
                    resId = item.Mid;
                    cwareName = item.Mname;
                    playUrl = item.MplayUrl;
                    cwareGuid = item.group.cwareGUID;
                } else {
                    return;
                }

                SyncTaskInfo syncTaskInfo = myAdapter.getSyncTaskInfo(resId);
                // No task yet for this resource, so a new one is built with a JSON identity, the
                // display name, the initial state and the download parameters.
                if (syncTaskInfo == null) {
                    syncTaskInfo = new SyncTaskInfo();
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.id = resId;
                    taskInfo.taskType = (midId == -1) ? MyTaskType.TYPE_COURSEWARE : MyTaskType.TYPE_COURSEWARE_MINI;
                    taskInfo.userId = (int) mUser.userId();
                    syncTaskInfo.id = taskInfo.toString();
                    syncTaskInfo.name = cwareName;
                    syncTaskInfo.state = SyncTask.State.INVALID.getValue();
                    // The target path is the download root followed by classId, courseId and
                    // cwareId, with "_mid" for a child. For example, class 3, course 7, courseware
                    // 12 and mid 40 give "<root>3/7/12_40.<suffix>".
                    ResourceDownloadParamBean resourceDownloadParamBean = new ResourceDownloadParamBean(courseCatalogueResult.classId, courseCatalogueResult.courseId, cwareId, midId, playUrl, ValtezaConfig.getInstance().getCoursewareDownloadPath() + courseCatalogueResult.classId + File.separator + courseCatalogueResult.courseId + File.separator + cwareId + (midId == -1 ? "" : ("_" + midId)) + "." + getString(R.string.VideoSuffix), (int) mUser.userId());
                    syncTaskInfo.setParamBean(resourceDownloadParamBean);
                    // The new task is not put into the adapter here; it shows up when the observer
                    // sees the helper's change and exist() finds the key.
                    syncTaskHelper.startTask(syncTaskInfo);
                    break;
                }

                // A running task is stopped, a finished one (progress at or above 100) is opened
                // for playback, and any other state is restarted.
                if (SyncTask.State.START.getValue() == syncTaskInfo.state) {
                    syncTaskHelper.stopTask(syncTaskInfo);
                    break;
                } else if (syncTaskInfo.progress >= 100) {
                    ResourceDownloadParamBean resourceDownloadParamBean = new ResourceDownloadParamBean();
                    resourceDownloadParamBean.parse(syncTaskInfo.param);
                    // Temporary decrypted copy in the cache. For example, courseware 12 with midId
                    // -1 gives "<cache>/temp12.mp4".
                    String destPath = ValtezaConfig.getInstance().getCachePath() + File.separator + "temp" + cwareId + (midId == -1 ? "" : ("_" + midId)) + ".mp4";
                    // DecryptActivity receives the downloaded file path from the task's stored
                    // parameters, the temporary target, and the class name and bundle for
                    // VideoPlayActivity.
                    Intent intent = new Intent(getActivity(), DecryptActivity.class);
                    intent.putExtra(DecryptActivity.CLASSNAME, VideoPlayActivity.class.getName());
                    intent.putExtra(DecryptActivity.PATH, resourceDownloadParamBean.getDestPath());
                    intent.putExtra(DecryptActivity.DESTPATH, destPath);
                    Bundle bundle = new Bundle();
                    bundle.putString(VideoPlayActivity.TITLE, cwareName);
                    bundle.putInt(VideoPlayActivity.CLASSID, courseCatalogueResult.classId);
                    bundle.putInt(VideoPlayActivity.COURSEID, courseCatalogueResult.courseId);
                    bundle.putInt(VideoPlayActivity.CWAREID, cwareId);
                    bundle.putInt(VideoPlayActivity.MID, midId);
                    bundle.putString(VideoPlayActivity.COURSEWARE_GUID, cwareGuid);
                    intent.putExtra(DecryptActivity.BUNDLE, bundle);
                    startActivity(intent);
                    break;
                } else {
                    // A paused or unfinished task is handed back to the helper with its existing
                    // info.
                    syncTaskHelper.startTask(syncTaskInfo);
                    break;
                }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down always reloads from page 1.
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up is only offered in BOTH mode, which updateView sets when hasMore() is true.
        more();
    }

    /**
     * Reads the fragment's courseCatalogueResult directly, so it reflects each replace or merge on
     * the next notifyDataSetChanged. Groups come in two row types.
     */
    class MyAdapter extends BaseExpandableListAdapter {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        @Override
        public int getGroupCount() {
            // Zero groups until the first successful result arrives, which keeps the other methods
            // from running on a null result.
            return courseCatalogueResult == null || courseCatalogueResult.data == null ? 0 : courseCatalogueResult.data.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Dereferences the result without a check; it is only reached for positions below
            // getGroupCount().
            List<CourseCatalogueResult.Item> items = courseCatalogueResult.data.get(groupPosition).CourseWareMList;
            return items == null ? 0 : items.size();
        }

        @Override
        public CourseCatalogueResult.Group getGroup(int groupPosition) {
            return courseCatalogueResult.data.get(groupPosition);
        }

        @Override
        public CourseCatalogueResult.Item getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).CourseWareMList.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return getGroup(groupPosition).cwareId;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).Mid;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are cwareId and Mid values taken from the server, which are not declared stable
            // across reloads.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // Type 0 is a childless, downloadable row; type 1 is a header over child rows. With
            // getGroupTypeCount() at 2, a recycled view is reused only within its own type, which
            // keeps the holder casts valid.
            if (getGroupType(groupPosition) == 0) {
                DownloadableGroupViewHolder downloadableGroupViewHolder;
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.courseware_group_item2, viewGroup, false);
                    downloadableGroupViewHolder = new DownloadableGroupViewHolder(view);
                    // The listener is set once per inflated view; the tag is reset on every bind
                    // because rows are recycled.
                    downloadableGroupViewHolder.pb_download.setOnClickListener(CoursewaresFragment.this);
                    view.setTag(downloadableGroupViewHolder);
                } else {
                    downloadableGroupViewHolder = (DownloadableGroupViewHolder) view.getTag();
                }
                CourseCatalogueResult.Group group = getGroup(groupPosition);
                downloadableGroupViewHolder.pb_download.setTag(group);
                downloadableGroupViewHolder.tv_title.setText(group.cwareName);
                downloadableGroupViewHolder.tv_msg.setText("大小：" + FileUtils.formatFileSize(group.fileSize));
                // Three-step study progress: 0 when nothing has been studied, 100 when studyTime
                // reaches timeLength, otherwise 50. For example, 30 of 60 shows 50.
                downloadableGroupViewHolder.learn_progress.setProgress(group.studyTime <= 0 ? 0 : (group.studyTime >= group.timeLength ? 100 : 50));

                // A missing or null entry means no task yet. That case shows a full bar with the
                // download label, a finished task shows the play label, and an unfinished one
                // shows its percent while running or the resume label otherwise.
                SyncTaskInfo syncTaskInfo = courseCatalogueResult.syncTaskInfoSparseArray.get(group.cwareId);
                if (syncTaskInfo != null) {
                    if (syncTaskInfo.progress >= 100) {
                        downloadableGroupViewHolder.pb_download.setProgress(100);
                        downloadableGroupViewHolder.tv_progress.setText("100%");
                        downloadableGroupViewHolder.tv_play.setVisibility(View.VISIBLE);
                    } else {
                        downloadableGroupViewHolder.pb_download.setProgress(syncTaskInfo.progress);
                        downloadableGroupViewHolder.tv_progress.setText(syncTaskInfo.state == SyncTask.State.START.getValue() ? (syncTaskInfo.progress + "%") : "继续");
                        downloadableGroupViewHolder.tv_play.setVisibility(View.GONE);
                    }
                } else {
                    downloadableGroupViewHolder.pb_download.setProgress(100);
                    downloadableGroupViewHolder.tv_progress.setText("下载");
                    downloadableGroupViewHolder.tv_play.setVisibility(View.GONE);
                }
            } else {
                GroupViewHolder groupViewHolder;
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.courseware_group_item, viewGroup, false);
                    groupViewHolder = new GroupViewHolder(view);
                    view.setTag(groupViewHolder);
                } else {
                    groupViewHolder = (GroupViewHolder) view.getTag();
                }
                CourseCatalogueResult.Group group = getGroup(groupPosition);
                groupViewHolder.tv_title.setText(group.cwareName);
                // The count label is the number of child rows followed by a unit suffix.
                groupViewHolder.tv_count.setText(getChildrenCount(groupPosition) + "节");
                groupViewHolder.iv_icon.setImageResource((isExpanded ? R.mipmap.arrow_up : R.mipmap.arrow_down));
                groupViewHolder.learn_progress.setProgress(group.studyTime <= 0 ? 0 : (group.studyTime >= group.timeLength ? 100 : 50));
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.courseware_item, viewGroup, false);
                viewHolder = new ViewHolder(view);
                viewHolder.pb_download.setOnClickListener(CoursewaresFragment.this);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            CourseCatalogueResult.Item item = getChild(groupPosition, childPosition);
            viewHolder.pb_download.setTag(item);
            viewHolder.tv_title.setText(item.Mname);
            viewHolder.tv_msg.setText("大小：" + FileUtils.formatFileSize(item.MfileSize));

            // Same three display states as the downloadable group row, keyed here by the child's
            // Mid.
            SyncTaskInfo syncTaskInfo = courseCatalogueResult.syncTaskInfoSparseArray.get(item.Mid);
            if (syncTaskInfo != null) {
                if (syncTaskInfo.progress >= 100) {
                    viewHolder.pb_download.setProgress(100);
                    viewHolder.tv_progress.setText("100%");
                    viewHolder.tv_play.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.pb_download.setProgress(syncTaskInfo.progress);
                    viewHolder.tv_progress.setText(syncTaskInfo.state == SyncTask.State.START.getValue() ? (syncTaskInfo.progress + "%") : "继续");
                    viewHolder.tv_play.setVisibility(View.GONE);
                }
            } else {
                viewHolder.pb_download.setProgress(100);
                viewHolder.tv_progress.setText("下载");
                viewHolder.tv_play.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable; interaction goes through each row's download button.
            return false;
        }

        @Override
        public int getGroupType(int groupPosition) {
            CourseCatalogueResult.Group group = getGroup(groupPosition);
            return (group.CourseWareMList == null || group.CourseWareMList.size() == 0) ? 0 : 1;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        /**
         * Searches groups from last to first. Childless groups match on cwareId and groups with
         * children match on a child's Mid. It returns the Group or Item found first, or null.
         */
        public Object getResource(int id) {
            Object resource = null;
            boolean isok = false;
            for (int g = getGroupCount() - 1; g >= 0; --g) {
                if (getChildrenCount(g) == 0) {
                    CourseCatalogueResult.Group group = getGroup(g);
                    if (group.cwareId == id) {
                        resource = group;
                        isok = true;
                    }
                } else {
                    for (int c = getChildrenCount(g) - 1; c >= 0; --c) {
                        CourseCatalogueResult.Item item = getChild(g, c);
                        if (item.Mid == id) {
                            resource = item;
                            isok = true;
                            break;
                        }
                    }
                }

                if (isok) {
                    break;
                }
            }
            return resource;
        }

        /**
         * True when the id has a key in the map, even when its value is still null.
         */
        public boolean exist(int resourceid) {
            return courseCatalogueResult != null && courseCatalogueResult.syncTaskInfoSparseArray != null && courseCatalogueResult.syncTaskInfoSparseArray.indexOfKey(resourceid) >= 0;
        }

        /**
         * Replaces only existing keys, so tasks for resources that are not listed never add
         * entries.
         */
        public void putSyncTaskInfo(int resourceid, SyncTaskInfo syncTaskInfo) {
            if (courseCatalogueResult != null && courseCatalogueResult.syncTaskInfoSparseArray != null) {
                int index = courseCatalogueResult.syncTaskInfoSparseArray.indexOfKey(resourceid);
                if (index >= 0) {
                    courseCatalogueResult.syncTaskInfoSparseArray.put(resourceid, syncTaskInfo);
                }
            }
        }

        /**
         * Returns null both when no result or map exists and when the resource has a key but no
         * task.
         */
        public SyncTaskInfo getSyncTaskInfo(int resourceId) {
            return courseCatalogueResult == null || courseCatalogueResult.syncTaskInfoSparseArray == null ? null : courseCatalogueResult.syncTaskInfoSparseArray.get(resourceId);
        }

        /**
         * Views of a child row, bound by id with ButterKnife.
         */
        class ViewHolder {
            @BindView(R.id.tv_title)
            TextView tv_title;
            @BindView(R.id.tv_msg)
            TextView tv_msg;
            @BindView(R.id.tv_play)
            TextView tv_play;
            @BindView(R.id.tv_progress)
            TextView tv_progress;
            @BindView(R.id.pb_download)
            ProgressBar pb_download;

            public ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }

        /**
         * Views of a group header that has children: title, count, expand arrow and study
         * progress.
         */
        class GroupViewHolder {
            @BindView(R.id.tv_title)
            TextView tv_title;
            @BindView(R.id.tv_count)
            TextView tv_count;
            @BindView(R.id.iv_icon)
            ImageView iv_icon;
            @BindView(R.id.learn_progress)
            ProgressBar learn_progress;

            public GroupViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }

        /**
         * Views of a childless, downloadable group row: the child-row views plus the study
         * progress bar.
         */
        class DownloadableGroupViewHolder {
            @BindView(R.id.tv_title)
            TextView tv_title;
            @BindView(R.id.tv_msg)
            TextView tv_msg;
            @BindView(R.id.tv_play)
            TextView tv_play;
            @BindView(R.id.tv_progress)
            TextView tv_progress;
            @BindView(R.id.pb_download)
            ProgressBar pb_download;
            @BindView(R.id.learn_progress)
            ProgressBar learn_progress;

            public DownloadableGroupViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }
}
