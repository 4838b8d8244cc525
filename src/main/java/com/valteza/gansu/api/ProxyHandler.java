/*
 * Wraps calls to an API object in an Rx pipeline that notices an expired session, logs in again
 * and retries. invoke waits until subscription to make the real call, then checks each Result's
 * resultCode; -1 throws SessionIdInvalidException, which retryWhen hands to
 * refreshTokenWhenSessionIdInvalid, and when that emits true the whole chain is resubscribed so
 * the method runs again. Before that retried call, updateMethodSessionId writes GlobalSession's
 * new id into any @Query("sessionId") argument. mIsSessionIdNeedRefresh links the refresh to that
 * rewrite, and the static sessionIdChangedTime is shared by every handler so a recent refresh is
 * not repeated.
 */
package com.valteza.gansu.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.gansu.MyApplication;
import com.valteza.gansu.api.exception.SessionIdInvalidException;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.MD5Util;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import retrofit2.http.Query;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class ProxyHandler implements InvocationHandler {

    /**
     * Compared against the difference of two Date.getTime() values, which are in milliseconds.
     */
    private static final int REFRESH_SESSIONID_VALID_TIME = 30;
    private static final String TAG = "Session_Proxy";
    private static final String SESSIONID = "sessionId";
    private Object mProxyObject;
    private ClientApi clientApi;
    /**
     * Static, so a refresh made through one handler is seen by all of them; 0 means no refresh has
     * happened yet.
     */
    private static long sessionIdChangedTime = 0;
    /**
     * Set by a successful or recent refresh and cleared by updateMethodSessionId once the argument
     * has been rewritten.
     */
    private boolean mIsSessionIdNeedRefresh;// sessionId是否需要更新
    /**
     * Reset at the start of each real refresh and checked right after the login subscribe to
     * choose between error and retry.
     */
    private Throwable mRefreshSessionIdError = null;// 记录sessionId更新的过程中是否有异常发生

    public ProxyHandler(Object object) {
        mProxyObject = object;
        clientApi = ClientApiProvider.getInstance().getRetrofit().create(ClientApi.class);
    }


    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        // just(null) plus flatMap delays the reflective call until subscription, so each
        // resubscription made by retryWhen invokes the method again with the current args.
        return Observable.just(null).flatMap(new Func1<Object, Observable<? extends Result>>() {
            @Override
            public Observable<? extends Result> call(Object obj) {
                Observable<? extends Result> result = null;
                try {
                    // args is changed in place, so the new session id also stays for any later
                    // retry of this same call.
                    if (mIsSessionIdNeedRefresh) {
                        updateMethodSessionId(method, args);
                    }
                    // The wrapped method must return an Observable of Result; if it throws, what it
                    // threw ends the stream as its error.
                    result = (Observable<? extends Result>) method.invoke(mProxyObject, args);
                } catch (InvocationTargetException e) {
                    // Unwrap so that subscribers get the API's own exception and not the
                    // reflection wrapper.
                    result = Observable.error(e.getCause());
                } catch (IllegalAccessException e) {
                    result = Observable.error(e);
                }
                return result;
            }
        }).doOnNext(new Action1<Result>() {
            @Override
            public void call(Result result) {
                // Throwing inside doOnNext turns the emission into onError, which is how retryWhen
                // learns of an expired session; the -2 branch does not end the stream, and its
                // result is still passed on.
                if (result.resultCode == -1) {
                    Log.d(TAG, "sessionId过期");
                    throw new SessionIdInvalidException();
                } else if (result.resultCode == -2) {
                    // 用户被别的设备登录了
                    Log.d(TAG, "用户被别的设备登录了");
                    // toast 用户被别的设备登录了
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The Toast is posted to the main Looper because this callback may run
                            // on an Rx thread.
                            Toast.makeText(MyApplication.application, "用户被别的设备登录了", Toast.LENGTH_LONG).show();
                        }
                    });
                    // 清除该用户所有数据
                    User.logout(MySQLiteManager.getInstance().getBriteDatabase());
                    // 跳转到登录界面
                    AppHelper.toLogin();
                }
            }
        }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(Observable<? extends Throwable> observable) {
                // An emission from the returned observable resubscribes upstream, and an error
                // ends the chain. Example: the call returns -1, the refresh emits true, and the
                // method runs again with the new sessionId; another -1 starts the cycle over.
                return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        if (throwable instanceof SessionIdInvalidException) {
                            // sessionId过期,重新去登录刷新sessionId
                            return refreshTokenWhenSessionIdInvalid();
                        } else {
                            // Any other exception type is passed through without a retry.
                            return Observable.error(throwable);
                        }
                    }
                });
            }
        });
    }

    /**
     * sessionID过期时重新登录刷新sessionId
     */
    private Observable<?> refreshTokenWhenSessionIdInvalid() {
        // Locking on the class stops concurrent refreshes across handlers; a caller that enters
        // after sessionIdChangedTime was set takes the short path.
        synchronized (ProxyHandler.class) {
            Observable<Boolean> observable;
            long currentTime = new Date().getTime();
            // Example: sessionIdChangedTime 1000 and currentTime 1020 give 20, which is below 30,
            // so no login is made.
            if ((currentTime - sessionIdChangedTime) < REFRESH_SESSIONID_VALID_TIME) {// 如果sessionID刚刷新过,直接重新请求
                mIsSessionIdNeedRefresh = true;
                observable = Observable.just(true);
            } else {
                mRefreshSessionIdError = null;
                BriteDatabase briteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
                User user = User.getCurrentUser(briteDatabase);
                // The stored user's name and password are used for the re-login; without a current
                // user the refresh fails.
                if (user != null) {
                    String acct = user.userName();
                    String password = user.passWord();
                    clientApi.login(acct, MD5Util.getMD5String(password)).subscribe(new Subscriber<LoginResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every login error reaches callers as SessionIdInvalidException, not
                            // as the original throwable.
                            mRefreshSessionIdError = new SessionIdInvalidException();
                        }

                        @Override
                        public void onNext(LoginResult result) {
                            // Only resultCode 0 stores the new session id and turns on the
                            // argument rewrite.
                            if (result.resultCode == 0) {
                                // 如果更新sessionId成功
                                mIsSessionIdNeedRefresh = true;
                                /** 登录成功，记录刷新时间并更新GlobalSession */
                                sessionIdChangedTime = new Date().getTime();
                                GlobalSession.updateSessionId(result.sessionId);
                                Log.d(TAG, "sessionId刷新成功");
                            } else {
                                // 登录没成功,制造异常,终止流
                                mRefreshSessionIdError = new SessionIdInvalidException();
                            }
                        }

                    });
                } else {
                    mRefreshSessionIdError = new SessionIdInvalidException();
                }
                // On failure the user is sent to login and the stream ends with this error, which
                // retryWhen's flatMap passes on.
                if (mRefreshSessionIdError != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyApplication.application, "您的登录状态已失效，请重新登录", Toast.LENGTH_LONG).show();
                        }
                    });
                    AppHelper.toLogin();
                    observable = Observable.error(mRefreshSessionIdError);
                } else {
                    observable = Observable.just(true);
                }
            }
            return observable;
        }
    }

    /**
     * 替换Method对应的参数里的sessionId
     */
    private void updateMethodSessionId(Method method, Object[] args) {
        // When GlobalSession has no id the flag stays set, so a later attempt can still rewrite
        // the argument.
        if (mIsSessionIdNeedRefresh && !TextUtils.isEmpty(GlobalSession.getSessionId())) {
            Annotation[][] annotations = method.getParameterAnnotations();
            if (annotations != null && annotations.length > 0) {
                for (int i = 0; i < annotations.length; i++) {
                    Annotation[] annotationArray = annotations[i];
                    for (Annotation annotation : annotationArray) {
                        if (annotation instanceof Query) {
                            // Only @Query("sessionId") parameters are replaced. Example: for
                            // f(@Query("sessionId") String s, @Query("page") int p), only args[0]
                            // changes, since annotations[i] lines up with args[i].
                            if (SESSIONID.equals(((Query) annotation).value())) {
                                args[i] = GlobalSession.getSessionId();
                            }
                        }
                    }
                }
            }
            mIsSessionIdNeedRefresh = false;
        }
    }
}
