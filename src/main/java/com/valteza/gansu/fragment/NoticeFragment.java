/*
 * Shows a pull-to-refresh notice list for whichever user the database reports as current. onCreate
 * subscribes to the current-user query; when the first user or a different user arrives, the
 * cached result is cleared and refresh is called. refresh fetches the list on an IO thread and
 * stores it only when resultCode is 0. updateView writes the cached result into MyAdapter only
 * while createView is true, so a result that arrives with no view is kept and shown once the view
 * exists again.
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
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.NoticeListResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The current user's notices; a tap opens the notice's details.
 */
public class NoticeFragment extends ProgressFragment implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    /**
     * Inflated in onCreateView but only handed to ProgressFragment in onActivityCreated.
     */
    private View contentView;
    PullToRefreshListView pullToRefreshListView;
    private MyAdapter myAdapter;

    private User mUser;

    /**
     * Last successful result. It outlives view recreation and is reset to null when the user
     * changes.
     */
    private NoticeListResult noticeListResult;

    /**
     * Lives for the fragment's whole life, separate from the per-request subscriptions.
     */
    private Subscription QueryCurrentUserSubscription;

    /**
     * Unsubscribed once in onDestroy; RxJava then unsubscribes anything added afterwards straight
     * away.
     */
    private CompositeSubscription requestSubscriptions = new CompositeSubscription();

    /**
     * True only between onActivityCreated and onDestroyView. Every view access in updateView and
     * refresh checks it.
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
                                // The first emission always refreshes, even a null user, and mUser
                                // stays null in that case. Later, a null is ignored and only a
                                // different id refreshes; for example, id 5 followed by id 7 does,
                                // while 5 again does not.
                                if (mUser == null || (user != null && mUser.userId() != user.userId())) {
                                    // The previous user's notices are not shown to the new one.
                                    noticeListResult = null;
                                    mUser = user;
                                    refresh();
                                }
                            }
                        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list layout is held in contentView; the view returned is ProgressFragment's, and
        // contentView is put into it in onActivityCreated.
        contentView = inflater.inflate(R.layout.fragment_notice, container, false);
        pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setOnItemClickListener(this);
        // Only pull-down is enabled, which is why onPullUpToRefresh stays empty.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        myAdapter = new MyAdapter();
        pullToRefreshListView.getRefreshableView().setAdapter(myAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(contentView);
        // Set before updateView, which does nothing while it is false.
        createView = true;
        // A re-created view gets the notices already loaded.
        if (hasData()) updateView();
    }

    private boolean hasData() {
        // onNext stores only results with resultCode 0, so a stored result always passes this
        // check.
        return noticeListResult != null && noticeListResult.resultCode == 0;
    }

    @Override
    public void refresh() {
        super.refresh();
        // With no data yet, the loading state is shown. With data, the list stays visible during a
        // pull refresh.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // With no current user no request is made, and updateView shows the empty, network-error
        // state.
        if (mUser == null) {
            updateView();
            return;
        }
        // Each request is added to the composite so onDestroy cancels it. Overlapping requests
        // from repeated pulls each overwrite the stored result in the order they arrive.
        requestSubscriptions.add(ClientApiProvider.getInstance().getClientApi()
                .getNoticeList((int) mUser.userId(), GlobalSession.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoticeListResult>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext, so the view shows whatever onNext stored.
                        updateView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request leaves any earlier result in place, so updateView can
                        // still show it.
                        updateView();
                        Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(NoticeListResult noticeListResult) {
                        // A null or failing result is ignored and the previous list is kept.
                        if (noticeListResult == null || noticeListResult.resultCode != 0) {
                            return;
                        }
                        NoticeFragment.this.noticeListResult = noticeListResult;
                    }
                }));
    }

    private void updateView() {
        if (createView) {
            // Stops the pull indicator whether or not data arrived.
            pullToRefreshListView.onRefreshComplete();
            if (hasData()) {
                myAdapter.setNoticeListResult(noticeListResult);
                myAdapter.notifyDataSetChanged();
                setContentEmpty(false);
                setContentShown(true);
            } else {
                // Shown when there is no successful result, including when there is no current
                // user.
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // PullToRefreshListView counts its header views in position, so they are subtracted to get
        // the adapter index, clamped at 0. For example, with 1 header, position 3 gives item 2.
        int i = position - pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
        i = i < 0 ? 0 : i;
        NoticeListResult.Data data = myAdapter.getItem(i);

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.TITLE, getString(R.string.notice_detail));
        intent.putExtra(ContainerActivity.CLASS_NAME, NoticeDetailFragment.class.getName());
        // Only the notice id travels to the detail screen, through NoticeDetailFragment.getBundle.
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, NoticeDetailFragment.getBundle(data.id));
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        refresh();
    }

    /**
     * Not called while the mode is PULL_FROM_START.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, results are still stored, but updateView leaves the views alone until the
        // view is created again.
        createView = false;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing both subscriptions here stops callbacks from reaching a destroyed
        // fragment.
        if (!QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        requestSubscriptions.unsubscribe();
        super.onDestroy();
    }

    class MyAdapter extends BaseAdapter {

        /**
         * Set only through setNoticeListResult, which updateView calls.
         */
        NoticeListResult noticeListResult;

        /**
         * Created together with the adapter in onCreateView, when getActivity is attached.
         */
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            // Returns 0 when there is no result or its data list is null.
            return noticeListResult != null && noticeListResult.data != null ? noticeListResult.data.size() : 0;
        }

        @Override
        public NoticeListResult.Data getItem(int position) {
            // Valid only for positions below getCount.
            return noticeListResult.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is the notice id.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A holder is built once per inflated row and kept as its tag; recycled rows reuse it
            // instead of calling findViewById again.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.notice_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tv_top = (TextView) convertView.findViewById(R.id.tv_top);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            NoticeListResult.Data data = getItem(position);
            viewHolder.tv_title.setText(data.title);
            viewHolder.tv_time.setText(data.createTime);
            // onTop 1 shows the marker; any other value hides it with GONE, which also frees its
            // space.
            viewHolder.tv_top.setVisibility(data.onTop == 1 ? View.VISIBLE : View.GONE);
            return convertView;
        }

        class ViewHolder {
            TextView tv_title, tv_time, tv_top;
        }

        public void setNoticeListResult(NoticeListResult noticeListResult) {
            this.noticeListResult = noticeListResult;
        }
    }
}
