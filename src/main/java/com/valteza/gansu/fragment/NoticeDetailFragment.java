/*
 * Shows one notice, selected by the id in the fragment arguments, with its title, time, author and
 * HTML body in a WebView. onCreate reads the id, using -1 when there are no arguments.
 * onCreateView configures the WebView and starts a current-user query; each emission of that query
 * stores the user and calls refresh. refresh fetches the notice on the io scheduler, stores
 * whatever onNext receives, and calls updateView on completion or error. Tapped links open in a
 * separate web screen, and images are scaled to the page width after each load.
 */
package com.valteza.gansu.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.NoticeDetailResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NoticeDetailFragment extends ProgressFragment {

    /**
     * Argument key written by getBundle and read back in onCreate.
     */
    static final String MESSAGE_ID = "messageId";

    private View mContentView;
    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.tv_author)
    TextView tv_author;
    @BindView(R.id.wv_content)
    WebView wv_content;

    private NoticeDetailResult mResult;
    private User mUser;

    private int messageId;

    /**
     * True between onActivityCreated and onDestroyView; updateView touches widgets only while it
     * is set.
     */
    private boolean createView = false;

    private Subscription QueryCurrentUserSubscription;
    /**
     * Holds the notice request; clear in onDestroyView cancels it but still accepts requests added
     * later.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    /**
     * @param id 消息Id
     * @return bundle
     */
    public static Bundle getBundle(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_ID, id);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing id; refresh then skips the request and goes straight to updateView.
        messageId = getArguments() == null ? -1 : getArguments().getInt(MESSAGE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_noticedetail, container, false);
        ButterKnife.bind(this, mContentView);

        WebSettings ws = wv_content.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Needed by imgReset, which runs a javascript: URL in this WebView.
        ws.setJavaScriptEnabled(true);
        ws.setBlockNetworkImage(false);
        ws.setLoadsImagesAutomatically(true);
        ws.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, allows http resources inside an https page; earlier versions keep
            // their default.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        wv_content.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Every link navigation goes to jumpWebPager, and returning true keeps
                        // this WebView on the notice body.
                        jumpWebPager(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        super.onPageFinished(webView, url);
                        // Runs after each page load so images in the body are resized.
                        imgReset();
                    }
                });

        BriteDatabase briteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        // Started with each new view and cancelled in onDestroyView; every emission, even for the
        // same user, triggers a refresh.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(briteDatabase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        NoticeDetailFragment.this.mUser = user;
                        refresh();
                    }
                });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void imgReset() {
        // Sets every img element's max width to 100% and height to auto, so pictures shrink to the
        // view width and keep their aspect ratio.
        wv_content.loadUrl(
                "javascript:(function(){"
                        + "var objs = document.getElementsByTagName('img'); "
                        + "for(var i=0;i<objs.length;i++)  "
                        + "{"
                        + "var img = objs[i]; "
                        + "      img.style.maxWidth = '100%'; img.style.height = 'auto';  "
                        + "}"
                        + "})()");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;
    }

    @Override
    public void refresh() {
        super.refresh();

        // Shows the loading state only while no notice has been loaded.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }

        if (messageId < 0) {
            updateView();
            return;
        }

        // With no user yet, no request is sent and the loading state set above remains.
        if (mUser != null)
            mSubscriptions.add(ClientApiProvider.getInstance().getClientApi()
                    .getNoticeById((int) mUser.userId(), GlobalSession.getSessionId(), messageId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NoticeDetailResult>() {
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
                        public void onNext(NoticeDetailResult noticeDetailResult) {
                            // Stored even when resultCode is non-zero; hasData then rejects it.
                            mResult = noticeDetailResult;
                        }
                    }));
    }

    private void updateView() {
        if (createView) {
            if (hasData()) {
                tv_title.setText(mResult.title);
                tv_time.setText(mResult.createTime);
                tv_author.setText(mResult.author);
                // Loads the body string as HTML, after which onPageFinished triggers imgReset.
                wv_content.loadDataWithBaseURL(null, mResult.body, "text/html", "charset=UTF-8", null);
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                // A missing notice or a non-zero resultCode shows the empty view as a network
                // error; this includes a messageId of -1.
                setNetworkError(true);
            }
        }
    }

    private boolean hasData() {
        return mResult != null && mResult.resultCode == 0;
    }

    private void jumpWebPager(String url) {
        // Opens the container screen hosting NoticeWebFragment, with the tapped URL under WEBURL
        // inside BUNDLE_EXTRA_1.
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.CLASS_NAME, NoticeWebFragment.class.getName());
        intent.putExtra(ContainerActivity.TITLE, getString(R.string.notice_detail));
        Bundle bundle = new Bundle();
        bundle.putString(NoticeWebFragment.WEBURL, url);
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, bundle);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Cleared first so callbacks arriving during teardown leave the widgets alone.
        createView = false;
        // The user query restarts in the next onCreateView, so it ends together with the view.
        if (QueryCurrentUserSubscription != null && !QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        mSubscriptions.clear();
        super.onDestroyView();
    }

}
