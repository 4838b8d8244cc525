/*
 * Shows the current user's training courses in a pull-to-refresh list and opens a course's details
 * when a row is tapped. onCreate starts a database query for the current user. The first emission,
 * or a later user with a different id, calls refresh. refresh fetches the whole list in one
 * request on the io scheduler and delivers it on the main thread. onNext only stores a successful
 * result, and onCompleted or onError then call updateView, which touches widgets only while the
 * createView flag is set. Both subscriptions are kept so that onDestroy can cancel them.
 */
package com.valteza.gansu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.TrainingListResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MyCoursesFragment extends ProgressFragment implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    /**
     * Inflated layout held from onCreateView until onActivityCreated passes it to setContentView.
     */
    private View contentView;
    /**
     * Returned by ButterKnife.bind and released in onDestroyView so the list view field is cleared
     * together with the view.
     */
    Unbinder mBinder;
    @BindView(R.id.listView)
    PullToRefreshListView pullToRefreshListView;
    private MyAdapter myAdapter;

    private User mUser;

    /**
     * Latest response whose resultCode was 0; it outlives view recreation, so hasData can skip the
     * loading state on later refreshes.
     */
    private TrainingListResult trainingListResult;

    private int page = 1;

    private Subscription QueryCurrentUserSubscription;

    /**
     * Collects every list request so onDestroy can cancel any still in flight.
     */
    private CompositeSubscription requestSubscriptions = new CompositeSubscription();

    /**
     * True only between onActivityCreated and onDestroyView; updateView checks it so a response
     * arriving with no view attached leaves the widgets alone.
     */
    private boolean createView = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BriteDatabase briteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        QueryCurrentUserSubscription =
                User.createQueryCurrentUser(briteDatabase)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                // Refreshes on the first emission while no user is known, or when
                                // a later user has a different id; e.g. ids 5, 5, 7 cause two
                                // refreshes.
                                if (mUser == null || (user != null && mUser != null && mUser.userId() != user.userId())) {
                                    MyCoursesFragment.this.mUser = user;
                                    refresh();
                                }
                            }
                        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_mycourse, container, false);
        mBinder = ButterKnife.bind(this, contentView);
        // Converts 12dp to pixels for the screen density, e.g. 36 px at density 3.0, used as the
        // inner ListView's side padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        pullToRefreshListView.getRefreshableView().setPadding(padding, 0, padding, 0);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setOnItemClickListener(this);
        // Only pull-down is enabled until updateView finds more rows to load.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        myAdapter = new MyAdapter();
        pullToRefreshListView.getRefreshableView().setAdapter(myAdapter);
        // The base class builds its own container here; the inflated layout is attached later in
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
        setContentView(contentView);
        createView = true;
    }

    private boolean hasData() {
        return trainingListResult != null && trainingListResult.resultCode == 0;
    }

    private boolean hasMore() {
        // Dereferences the stored result, so callers must check hasData first, as updateView does.
        return trainingListResult.pagerCount < trainingListResult.dataCount;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Shows the loading state only when nothing is loaded yet; an existing list stays visible
        // during a pull refresh.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // Asks for page 1 with size Integer.MAX_VALUE so one call returns every course; relies on
        // mUser having been set by the user query.
        requestSubscriptions.add(ClientApiProvider.getInstance().getClientApi()
                .getTrainingList((int) mUser.userId(), 1, Integer.MAX_VALUE, GlobalSession.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TrainingListResult>() {
                    @Override
                    public void onCompleted() {
                        updateView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Redraws even on failure, so either the stored list reappears or the
                        // network-error state is shown.
                        updateView();
                        Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(TrainingListResult trainingListResult) {
                        // Failed or missing responses are ignored, keeping any earlier list in
                        // place.
                        if (trainingListResult == null || trainingListResult.resultCode != 0) {
                            return;
                        }
                        MyCoursesFragment.this.trainingListResult = trainingListResult;
                        page = 1;
                    }
                }));
    }

    private void updateView() {
        if (createView) {
            if (hasData()) {
                pullToRefreshListView.onRefreshComplete();
                myAdapter.setTrainingListResult(trainingListResult);
                myAdapter.notifyDataSetChanged();
                // Enables pull-up as well when pagerCount is below dataCount, e.g. 10 and 25;
                // otherwise only pull-down stays on.
                if (hasMore()) pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                else
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header views, so subtracting them gives the adapter index, clamped
        // at 0 for a tap on a header.
        int i = position - pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
        i = i < 0 ? 0 : i;
        TrainingListResult.Data data = myAdapter.getItem(i);

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.TITLE, "课程详情");
        intent.putExtra(ContainerActivity.CLASS_NAME, CourseDetailsFragment.class.getName());
        // The course id reaches the detail screen inside the bundle built by
        // CourseDetailsFragment.getBundle.
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, CourseDetailsFragment.getBundle(data.id));
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before unbinding so late network callbacks skip updateView instead of using the
        // released list view.
        createView = false;
        mBinder.unbind();
    }

    @Override
    public void onDestroy() {
        // The user query began in onCreate, so it is cancelled here rather than in onDestroyView.
        if (!QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        // After unsubscribe, the composite also cancels any request added later.
        requestSubscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Adapter over the data list of the result given to setTrainingListResult; it has no rows
     * until then.
     */
    class MyAdapter extends BaseAdapter {

        TrainingListResult trainingListResult;

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        public MyAdapter() {
        }

        @Override
        public int getCount() {
            // A null result or null data list both count as zero rows.
            return trainingListResult != null && trainingListResult.data != null ? trainingListResult.data.size() : 0;
        }

        @Override
        public TrainingListResult.Data getItem(int position) {
            return trainingListResult.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Only new rows are inflated and get a ViewHolder tag; recycled rows reuse the cached
            // child views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.course_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
                viewHolder.tv_learn_progress = (TextView) convertView.findViewById(R.id.tv_learn_progress);
                viewHolder.learn_progress = (ProgressBar) convertView.findViewById(R.id.learn_progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TrainingListResult.Data data = getItem(position);

            viewHolder.tv_title.setText(data.name);
            // Both hour values are cast to int, dropping fractions, e.g. 2.5 shows as 2.
            viewHolder.tv_msg.setText("已学学时：" + (int) data.standardPeriod + "         " + "达标学时：" + (int) data.completePeriod);
            // The status label depends on standardPeriod against completePeriod: zero or less is
            // not started, reaching completePeriod is finished, anything between is in progress,
            // e.g. 3 of 10.
            viewHolder.tv_learn_progress.setText(data.standardPeriod <= 0 ? "未开始" : (data.standardPeriod >= data.completePeriod ? "已学完" : "学习中"));
            // The bar takes only 0, 50 or 100, matching the label rather than the exact ratio; 3
            // of 10 gives 50.
            viewHolder.learn_progress.setProgress(data.standardPeriod <= 0 ? 0 : (data.standardPeriod >= data.completePeriod ? 100 : 50));

            return convertView;
        }

        class ViewHolder {
            TextView tv_title, tv_msg, tv_learn_progress;
            ProgressBar learn_progress;
        }

        public void setTrainingListResult(TrainingListResult trainingListResult) {
            // Only stores the reference; callers must then call notifyDataSetChanged, as
            // updateView does.
            this.trainingListResult = trainingListResult;
        }
    }

}
