/*
 * Shows one training class: a summary, a progress bar and a list of its catalog entries, each of
 * which opens a coursewares screen when tapped. onCreate reads the class id from the arguments and
 * watches the current user in the database. Each non-null user triggers refresh, which fetches the
 * class info off the main thread and delivers it back on the main thread. A successful result is
 * kept in trainingInfoResult, which both updateView and the list adapter read. The createView flag
 * is set once the content is attached and cleared when the view is destroyed, and it gates the
 * view updates in refresh and updateView so that late responses don't touch released views.
 */
package com.valteza.gansu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.TrainingInfoResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CourseDetailsFragment extends ProgressFragment implements AdapterView.OnItemClickListener {

    private static final String CLASS_ID = "classId";

    private int classId;

    private Subscription QueryCurrentUserSubscription;

    private CompositeSubscription requestSubscriptions = new CompositeSubscription();

    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.tv_tb1)
    TextView tv_tb1;
    @BindView(R.id.tv_tb2)
    TextView tv_tb2;
    @BindView(R.id.tv_tb3)
    TextView tv_tb3;
    @BindView(R.id.tv_tb4)
    TextView tv_tb4;
    @BindView(R.id.learn_progress)
    ProgressBar learn_progress;
    @BindView(R.id.tv_progress)
    TextView tv_progress;
    @BindView(R.id.tv_catalog)
    TextView tv_catalog;

    @BindView(R.id.listView)
    PullToRefreshListView pullToRefreshListView;

    private View contentView;

    private User mUser;

    private TrainingInfoResult trainingInfoResult;

    private MyAdapter myAdapter;

    private int page = 1;

    private boolean createView = false;

    /**
     * Builds the arguments this fragment expects; onCreate reads the id back under the same key.
     */
    public static Bundle getBundle(int classId){
        Bundle bundle = new Bundle();
        bundle.putInt(CLASS_ID, classId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the id falls back to -1, and that value is still sent in the request.
        classId = getArguments() == null ? -1 : getArguments().getInt(CLASS_ID);

        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();

        // The query result is observed on the main thread. Every non-null user replaces mUser and
        // reloads, while a null user is ignored and the previous one is kept.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                if(user != null){
                    mUser = user;
                    refresh();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is inflated and bound here but attached only in onActivityCreated via
        // setContentView, so the view returned here comes from the parent class.
        contentView = inflater.inflate(R.layout.fragment_course_details, container, false);

        ButterKnife.bind(this, contentView);

        // Pull gestures are turned off, so the list only shows the catalog.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        myAdapter = new MyAdapter();
        pullToRefreshListView.getRefreshableView().setAdapter(myAdapter);

        pullToRefreshListView.setOnItemClickListener(this);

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

        // From here on, responses may write to the bound views.
        createView = true;
    }

    private boolean hasData(){
        // A result counts as data only when its resultCode is 0. Since onNext never stores any
        // other result, this mainly guards the null case before the first success.
        return trainingInfoResult != null && trainingInfoResult.resultCode == 0;
    }

    private boolean hasMore(){
        return trainingInfoResult.pagerCount < trainingInfoResult.dataCount;
    }

    @Override
    public void refresh() {
        super.refresh();
        // The content is marked empty and hidden only while nothing has loaded yet; if earlier
        // data is on screen, it stays visible during the reload.
        if(createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }

        // Needs mUser to be set, which the user query ensures before its first call. The call
        // passes 1 and Integer.MAX_VALUE, and nothing here asks for a further page. The
        // subscription is kept so that onDestroy can cancel it.
        requestSubscriptions.add(ClientApiProvider.getInstance().getClientApi().getTrainingInfo(classId, (int) mUser.userId(), 1, Integer.MAX_VALUE, GlobalSession.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TrainingInfoResult>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both end in updateView, which shows either the
                        // stored result or the error state.
                        updateView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateView();
                        Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT ).show();
                    }

                    @Override
                    public void onNext(TrainingInfoResult result) {
                        // A null or failed result is dropped and any earlier result stays in
                        // place, so a failed reload still shows the old data.
                        if(result != null && result.resultCode == 0){
                            trainingInfoResult = result;

                            page = 1;
                        }
                    }
                }));
    }

    private void updateView(){
        // Does nothing without a created view; a result that arrives before then stays stored but
        // isn't shown until a later call.
        if(createView) {
            if(hasData()){
                tv_title.setText(trainingInfoResult.className);
                // The (int) casts drop any fraction, so 2.7 would show as 2.
                tv_tb1.setText("已学学时："+(int)trainingInfoResult.standardPeriod);
                tv_tb2.setText("达标学时："+(int)trainingInfoResult.completePeriod);
                tv_tb3.setText("所属分类："+trainingInfoResult.category);
                tv_tb4.setText("有效期至："+trainingInfoResult.classTermTimeDate);

                // Progress is coarse: 0 when standardPeriod is zero or less, 100 once it reaches
                // completePeriod, and a fixed 50 otherwise. For example, 3 of 10 gives 50 and 10
                // of 10 gives 100. The label on the next line follows the same three cases.
                learn_progress.setProgress(trainingInfoResult.standardPeriod <= 0 ? 0:(trainingInfoResult.standardPeriod >= trainingInfoResult.completePeriod? 100:50));
                tv_progress.setText(trainingInfoResult.standardPeriod<=0? "未开始":(trainingInfoResult.standardPeriod >= trainingInfoResult.completePeriod? "已学完":"学习中"));

                tv_catalog.setText("课程目录及学习进度");

                pullToRefreshListView.onRefreshComplete();
                // Makes the list re-read the new result through the adapter.
                myAdapter.notifyDataSetChanged();

                setContentEmpty(false);
                setContentShown(true);
            }
            else {
                // Without stored data, marks the content empty and flags a network error.
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    /**
     * Reads the fragment's current trainingInfoResult directly, so it must be notified after that
     * field changes.
     */
    class MyAdapter extends BaseAdapter {

        LayoutInflater layoutInflater;

        public MyAdapter() {
            layoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // Returns zero while there is no result or no item list, so the list stays empty.
            return trainingInfoResult != null && trainingInfoResult.data != null ? trainingInfoResult.data.size() : 0;
        }

        @Override
        public TrainingInfoResult.Data getItem(int position) {
            return trainingInfoResult.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the item's own id from the server, not its position.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder saved in their tag, which avoids repeated view
            // lookups.
            if(convertView == null) {
                convertView = layoutInflater.inflate(R.layout.course_catalog_item, parent, false);
                holder = new ViewHolder();
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            TrainingInfoResult.Data data = getItem(position);

            // Shows the name with its courseware count in full-width parentheses, so name A with 5
            // coursewares gives A（5）; the progress line shows the schedule value followed by %.
            holder.tv_title.setText(data.name+"（"+data.coursewareCounts+"）");
            holder.tv_progress.setText(data.CourseSchedule+"%");

            return convertView;
        }

        class ViewHolder {
            TextView tv_title;
            TextView tv_progress;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions include header views; convert to an adapter index
        position -= pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
        // A tap on a header gives a negative index, which is clamped here so the first item opens.
        if(position < 0)position = 0;
        TrainingInfoResult.Data data = myAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        // Opens the coursewares screen inside ContainerActivity, titled with the item's name and
        // given the class id from the result plus the item's id.
        intent.putExtra(ContainerActivity.TITLE, data.name);
        intent.putExtra(ContainerActivity.CLASS_NAME, CoursewaresFragment.class.getName());
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, CoursewaresFragment.getBundle(trainingInfoResult.classId, data.id));
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Responses that arrive after this point skip all view updates.
        createView = false;
    }

    @Override
    public void onDestroy() {
        // Stops the user query so it can no longer call refresh on a destroyed fragment, and the
        // requests so they can no longer report to it.
        if(!QueryCurrentUserSubscription.isUnsubscribed()) QueryCurrentUserSubscription.unsubscribe();
        requestSubscriptions.unsubscribe();
        super.onDestroy();
    }
}
