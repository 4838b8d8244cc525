/*
 * Shows the signed-in user's name, username, course counts and avatar from the local User table,
 * or a login prompt when no user is stored. onCreate reads the stored user and asks the server for
 * fresh profile data, writing only changed fields back into the database. The screen itself is
 * drawn only from the live current-user query opened in onCreateView, so server data reaches the
 * view through the database. Clicks open other screens inside ContainerActivity by passing a
 * fragment class name and a title. Logout clears the stored user, finishes the host activity and
 * notifies the server. The query subscription and the view bindings live from onCreateView to
 * onDestroyView.
 */
package com.valteza.gansu.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 个人信息界面
 */
public class PersonalFragment extends Fragment {

    @BindView(R.id.iv_mine_face)
    ImageView iv_face;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_userName)
    TextView tv_userName;
    @BindView(R.id.tv_studying)
    TextView tv_studying;
    @BindView(R.id.tv_studied)
    TextView tv_studied;
    @BindView(R.id.tv_total)
    TextView tv_total;

    /**
     * Kept so updateView can look up llyt_info and tv_click_login, which are not bound fields.
     */
    private View mContentView;

    /**
     * Opened in each onCreateView and cancelled in onDestroyView, so emissions never reach views
     * after they are unbound.
     */
    private Subscription QueryCurrentUserSubscription;
    BriteDatabase mBriteDatabase;

    /**
     * Latest user from the database, where null means nobody is logged in; click uses it to decide
     * whether the login screen opens and to get the id sent on logout.
     */
    private User mUser;

    Unbinder mBinder;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * An empty URI and a failed load both show mine_face; a successful load is made round, padded
     * by 2 px on every side and combined with the face_border image.
     */
    DisplayImageOptions options = new DisplayImageOptions
            .Builder()
            .showImageForEmptyUri(R.mipmap.mine_face)
            .showImageOnFail(R.mipmap.mine_face)
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    // The wrapped view supplies the resources used to decode the border; if it is
                    // gone, no bitmap is set.
                    View view = imageAware.getWrappedView();
                    if (view != null) {
                        imageAware.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[]{2, 2, 2, 2}), BitmapFactory.decodeResource(view.getResources(), R.mipmap.face_border)));
                    }
                }
            })
            .build();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before refresh, which reads the current user from this database.
        mBriteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        // The server result is only written to the database here; the screen changes through the
        // user query made in onCreateView, not through this call's subscriber.
        refresh();
    }

    private void refresh() {
        // A synchronous read; with no stored user no request is made and mUser stays null.
        User user = User.getCurrentUser(mBriteDatabase);
        mUser = user;
        if (user != null)
            ClientApiProvider.getInstance().getClientApi().getUserData((int) user.userId(), GlobalSession.getSessionId())
                    .doOnNext(new Action1<PersonalInfoResult>() {
                        @Override
                        public void call(PersonalInfoResult result) {
                            updateUserData(result);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PersonalInfoResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(PersonalInfoResult personalInfoResult) {

                        }
                    });
    }

    private void updateUserData(PersonalInfoResult result) {
        // Only result code 0 is applied; any other code or a null result leaves the database as it
        // is.
        if (result != null && result.resultCode == 0) {
            ContentValues cv = new ContentValues();
            // Reads mUser, which refresh has set before the request.
            if (result.picUrl != null && !result.picUrl.equals(mUser.picUrl())) {
                cv.put("picUrl", result.picUrl);
            }
            // Each count is compared with the stored one and only differing values are put; for
            // example, server 5 studied against stored 3 yields a ContentValues holding only
            // totalStudiedCourse=5.
            if (result.totalStudiedCourse != mUser.studiedCourse()) {
                cv.put("totalStudiedCourse", result.totalStudiedCourse);
            }
            if (result.totalStudingCourse != mUser.studyingCourse()) {
                cv.put("totalStudyingCourse", result.totalStudingCourse);
            }
            if (result.totalCourses != mUser.totalCourses()) {
                cv.put("totalCourses", result.totalCourses);
            }
            // When every field already matches, no database write is made.
            if (cv.size() > 0)
                User.updateUser(mBriteDatabase, cv, mUser.id());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_personal, container, false);
        mBinder = ButterKnife.bind(this, mContentView);
        // Each emitted user replaces mUser and redraws, which is how the row written by
        // updateUserData ends up on screen.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(mBriteDatabase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                        updateView();
                    }
                });
        return mContentView;
    }

    private void updateView() {
        // Stays false when mUser is null, which hides the info block and shows the login prompt.
        boolean hasLogin = false;
        if (mUser != null) {
            hasLogin = true;
            tv_name.setText(mUser.name());
            tv_userName.setText("用户名：" + mUser.userName());
            tv_studying.setText(String.valueOf(mUser.studyingCourse()));
            tv_studied.setText(String.valueOf(mUser.studiedCourse()));
            tv_total.setText(String.valueOf(mUser.totalCourses()));
            // A null or empty picUrl falls back to the default face through options.
            mImageLoader.displayImage(mUser.picUrl(), iv_face,options);
        }
        mContentView.findViewById(R.id.llyt_info).setVisibility(hasLogin ? View.VISIBLE : View.GONE);
        mContentView.findViewById(R.id.tv_click_login).setVisibility(!hasLogin ? View.VISIBLE : View.GONE);
    }

    @OnClick({R.id.iv_mine_face, R.id.llyt_info, R.id.tv_click_login,
            R.id.llyt_download_history, R.id.llyt_mine_password, R.id.btn_logout})
    public void click(View view) {
        // Every target is hosted by ContainerActivity, which is told which fragment to show
        // through className and titleText.
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        //fragment路径
        String className = "";
        //界面title
        String titleText = "";
        // The face image and the info block both open the personal info screen.
        switch (view.getId()) {
            case R.id.iv_mine_face:
            case R.id.llyt_info:
                className = PersonalInfoFragment.class.getName();
                titleText = getString(R.string.personal_info);
                break;
            case R.id.tv_click_login:
                className = LoginFragment.class.getName();
                titleText = getString(R.string.login);
                //仅在未登录时打开登录界面
                if (mUser == null) {
                    // The login screen is shown without a title bar, and CLEAR_TOP with NEW_TASK
                    // starts it as the top of a task.
                    intent.putExtra(ContainerActivity.SHOW_TITLE_BAR, false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else
                    return;
                break;
            case R.id.llyt_download_history:
                className = DownloadHistoryFragment.class.getName();
                // Only the download history screen asks for a home button.
                intent.putExtra(ContainerActivity.SHOW_HOME_BUTTON, true);
                titleText = getString(R.string.download_history);
                break;
            // Opens the same login setup as tv_click_login, but without the logged-in check.
            case R.id.btn_logout:
                className = LoginFragment.class.getName();
                titleText = getString(R.string.login);
                intent.putExtra(ContainerActivity.SHOW_TITLE_BAR, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.id.llyt_mine_password:
                className = ResetPasswordFragment.class.getName();
                titleText = getString(R.string.mine_password);
                break;
        }
        // className stays empty only for an id the switch does not handle, in which case nothing
        // starts.
        if (!TextUtils.isEmpty(className)) {
            intent.putExtra(ContainerActivity.CLASS_NAME, className);
            intent.putExtra(ContainerActivity.TITLE, titleText);
            startActivity(intent);
            //注销时清除当前用户并关闭当前界面
            if (R.id.btn_logout == view.getId()) {
                //退出
                User.logout(MySQLiteManager.getInstance().getBriteDatabase());
                // mUser still holds the logged-out user here, because the query's next emission is
                // delivered through observeOn(mainThread) after this method returns.
                getActivity().finish();
                if (mUser != null)
                    ClientApiProvider.getInstance().getClientApi().logout((int) mUser.userId(), GlobalSession.getSessionId())
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Result>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(Result result) {
                                    if (result != null && result.resultCode == 0) {

                                    }
                                }
                            });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The query is cancelled before unbinding, so a late emission cannot call updateView on
        // released views.
        if (!QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        mBinder.unbind();
        super.onDestroyView();
    }

}
