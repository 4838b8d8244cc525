/*
 * Shows the login form, enables the login button only when both fields hold text, and signs the
 * user in through a two-step request chain: a login call with the MD5 of the password, then a
 * user-data fetch using the returned user id and session id. Both results are merged into one
 * LoginResult that, on success, is saved through AppHelper before MainActivity is started and this
 * activity finished. Any other outcome shows a message and also runs checkAppVersion, which
 * queries a separate upgrade endpoint and offers a background APK download when a newer Android
 * build is listed. onDestroyView cancels a pending login before the bound views are released.
 */
package com.valteza.gansu.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.util.StringUtils;
import com.valteza.gansu.BuildConfig;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.gansu.activity.MyDialog;
import com.valteza.gansu.api.ClientApi;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.bean.AppVersionResult;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.MD5Util;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginFragment extends Fragment {
    @BindView(R.id.et_username)
    EditText et_username;
    @BindView(R.id.et_password)
    EditText et_password;
    @BindView(R.id.btn_login)
    Button btn_login;

    Unbinder mBinder;

    /**
     * Holds the login chain so onDestroyView can unsubscribe it if the view goes away before the
     * result arrives; each login() call overwrites it.
     */
    private Subscription mLoginSubscription;

    private ProgressDialog mProgressDialog;

    private View mContentView;
    /**
     * Obtained through the activity's system service lookup and handed to AppHelper.downloadAPP
     * when the user accepts an update.
     */
    private SyncTaskHelper syncTaskHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        // Created once per fragment and reused for every login attempt; onCompleted or onError
        // dismisses it.
        mProgressDialog = AppHelper.getProgressDialog(getActivity(), false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_login, container, false);
        mBinder = ButterKnife.bind(this, mContentView);

        // Prefills the account field with the last stored user's name and puts the cursor after
        // it; with no stored user the field stays empty.
        User user = User.getLastUser(MySQLiteManager.getInstance().getBriteDatabase());
        if (user != null) {
            String userName = user.userName();
            et_username.setText(userName);
            et_username.setSelection(userName.length());
        }

        // Starts disabled even when the name is prefilled, because the password field is empty at
        // this point; the watchers below re-evaluate after every edit.
        setIsCanClickLoginButton(false);
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextChanged();
            }
        });
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextChanged();
            }
        });
        return mContentView;
    }

    /**
     * Toggles clickability and the selected state together, so the button's look and whether
     * touches count as clicks stay in step.
     */
    private void setIsCanClickLoginButton(boolean canClick) {
        btn_login.setClickable(canClick);
        btn_login.setSelected(canClick);
    }

    /**
     * Enables the button only when both fields are non-empty; e.g. name "a" with an empty password
     * keeps it disabled, and typing one password character enables it.
     */
    private void EditTextChanged() {
        String studentNo = getStudentNoText();
        String password = getPasswordText();
        if (!TextUtils.isEmpty(studentNo) && !TextUtils.isEmpty(password)) {
            setIsCanClickLoginButton(true);
        } else {
            setIsCanClickLoginButton(false);
        }
    }

    /**
     * Falls back to an empty string when the view reference is null, which makes EditTextChanged
     * treat the field as empty.
     */
    private String getPasswordText() {
        return (et_password == null ? "" : et_password.getText().toString());
    }

    private String getStudentNoText() {
        return (et_username == null ? "" : et_username.getText().toString());
    }

    /**
     * Bound by ButterKnife to btn_login; the switch reacts only to that id, and while
     * setClickable(false) is in effect touches on the button are not treated as clicks.
     */
    @OnClick(R.id.btn_login)
    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
        }
    }

    /**
     * Reads both fields, shows the progress dialog, and subscribes the chain on the io scheduler
     * with results delivered on the main thread; the typed password is kept for saveUserData while
     * only its MD5 goes to the server.
     */
    private void login() {
        final String acct = et_username.getText().toString();
        final String password = et_password.getText().toString();

        mProgressDialog.setMessage("登录中...");
        mProgressDialog.show();

        mLoginSubscription = ClientApiProvider.getInstance().getClientApi().login(acct, MD5Util.getMD5String(password))
            .flatMap(new Func1<LoginResult, Observable<LoginResult>>() {
                @Override
                public Observable<LoginResult> call(final LoginResult loginResult) {
                    // A null result or non-zero code is passed through unchanged so onNext can map
                    // the code to a message; only code 0 continues to the user-data request.
                    if (loginResult == null || loginResult.resultCode != 0) {
                        return Observable.just(loginResult);
                    } else {
                        // The string user id is parsed as a long and then cast to int for
                        // getUserData; the session id from the login response accompanies this
                        // second call.
                        return ClientApiProvider.getInstance().getClientApi().getUserData((int) Long.parseLong(loginResult.userId), loginResult.sessionId)
                            .flatMap(new Func1<PersonalInfoResult, Observable<LoginResult>>() {
                                @Override
                                public Observable<LoginResult> call(PersonalInfoResult personalInfoResult) {
                                    // On success a fresh LoginResult combines the account typed by
                                    // the user, the ids from the login response and the profile
                                    // fields, so saveUserData receives everything in one object.
                                    if (personalInfoResult != null && personalInfoResult.resultCode == 0) {
                                        LoginResult result = new LoginResult();
                                        result.resultCode = 0;
                                        result.userAcct = acct;
                                        result.sessionId = loginResult.sessionId;
                                        result.userId = loginResult.userId;
                                        result.realName = personalInfoResult.realName;
                                        result.picUrl = personalInfoResult.picUrl;

                                        result.totalStudiedCourse = personalInfoResult.totalStudiedCourse;
                                        result.totalStudingCourse = personalInfoResult.totalStudingCourse;
                                        result.totalCourses = personalInfoResult.totalCourses;

                                        return Observable.just(result);
                                    } else {
                                        // A failed or null profile response becomes code 10, which
                                        // onNext has no specific case for and so reports with the
                                        // generic failure message.
                                        LoginResult result = new LoginResult();
                                        result.resultCode = 10;
                                        return Observable.just(result);
                                    }
                                }
                            });
                    }
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<LoginResult>() {
                @Override
                public void onCompleted() {
                    // Dismissal happens here on the normal path and in onError otherwise, since
                    // the chain ends with one or the other.
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    mProgressDialog.dismiss();
                    // Any exception in either request, including a failed parse of the user id
                    // inside flatMap, ends here with only a network error toast.
                    Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(LoginResult loginResult) {
                    // 其他情况： 检查是否有新版本
                    if (loginResult == null || loginResult.resultCode != 0) {
                        checkAppVersion();
                    }

                    // A null result gets the version check only, with no toast; a non-null result
                    // takes either the success path or exactly one message.
                    if (loginResult != null) {
                        String content = "";
                        if (loginResult.resultCode == 0) {
                            // Stores the merged result together with the typed account and
                            // password before leaving the screen.
                            AppHelper.saveUserData(loginResult, acct, password);
                            Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            // MainActivity is started in a new task with CLEAR_TOP, and finish()
                            // then closes the hosting activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        } else if (2 == loginResult.resultCode) {
                            content = "用户名或密码不正确";
                        } else if (3 == loginResult.resultCode) {
                            content = "用户已经停用";
                        } else if (4 == loginResult.resultCode) {
                            content = "用户已经锁定";
                        } else {
                            content = "登录失败";
                        }

                        // content stays empty on success, so no second toast follows the success
                        // toast.
                        if (!StringUtils.isEmpty(content)) {
                            Toast.makeText(LoginFragment.this.getActivity(), content, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    }

    /**
     * Lazily created by checkAppVersion and reused by later checks on this fragment instance; it
     * targets the upgrade base URL rather than ClientApiProvider's client.
     */
    ClientApi clientApi = null;

    /**
     * Builds the upgrade client on first use with a SharedPreferences-backed cookie jar and body
     * logging only in debug builds, then requests the version list off the main thread; request
     * errors reach an empty handler and are ignored.
     */
    private void checkAppVersion() {
        if (clientApi == null) {
            ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LoginFragment.this.getString(R.string.appUpgradeUrl))
                .client(new OkHttpClient.Builder().addNetworkInterceptor(httpLoggingInterceptor).cookieJar(cookieJar).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
            clientApi = retrofit.create(ClientApi.class);
        }

        clientApi.checkAppVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<AppVersionResult>() {
                @Override
                public void call(final AppVersionResult t) {
                    // Skips the result if the fragment was detached while the request ran, since
                    // the code below needs the activity and the child fragment manager.
                    if (isDetached())
                        return;

                    if (t != null && t.resultCode == 0 && t.result != null) {
                        boolean hasNewVerion = false;
                        int verionCode = 0;
                        String verionName = "";
                        String remark = "";
                        String downloadPath = "";
                        // Takes the first entry whose type is "android" in any letter case and
                        // whose numeric code exceeds the installed versionCode; e.g. installed 12
                        // with entries 10 then 14 skips 10 and stops at 14. An entry whose code
                        // fails to parse is printed and the loop continues.
                        for (AppVersionResult.Details details : t.result) {
                            if ("android".equals(details.type.toLowerCase())) {
                                try {
                                    verionCode = Integer.parseInt(details.verionCode);
                                    if (verionCode > getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode) {
                                        hasNewVerion = true;
                                        verionName = details.verionName;
                                        remark = details.remark;
                                        downloadPath = details.downloadPath;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (hasNewVerion) {
                            // Copied into final locals so the dialog's click listener can capture
                            // them.
                            final String _verionCode = verionCode + "";
                            final String _verionName = verionName;
                            final String _remark = remark;
                            final String _downloadPath = downloadPath;
                            MyDialog myDialog = new MyDialog();
                            myDialog.setContent("发现新版本 " + _verionName + "\n更新内容：" + _remark)
                                .setPositive(getString(R.string.download), new MyDialog.OnClickPositiveListener() {
                                    @Override
                                    public void onClickPositive() {
                                        String appName = getActivity().getPackageName();
                                        // Keeps only the last segment of the package name, e.g.
                                        // a.b.c becomes c, so version 14 is saved as c14.apk
                                        // inside the configured download directory.
                                        appName = appName.substring(appName.lastIndexOf(".") + 1);

                                        AppHelper.downloadAPP(syncTaskHelper, "下载“" + getString(R.string.app_name) + "”APP",
                                            _downloadPath, new File(new File(ValtezaConfig.getInstance().getDownloadPath()), appName + _verionCode + ".apk").getPath());
                                        Toast.makeText(getActivity(), "已添加后台下载", Toast.LENGTH_LONG).show();
                                    }
                                }).setNegative("取消", null)
                                .show(getChildFragmentManager(), "");
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
    }

    @Override
    public void onDestroyView() {
        // Cancels a login still in flight so its callbacks do not touch the dialog or views after
        // they are released; unbinding follows.
        if (mLoginSubscription != null && !mLoginSubscription.isUnsubscribed())
            mLoginSubscription.unsubscribe();
        mBinder.unbind();
        super.onDestroyView();
    }
}
