/*
 * Retrofit interface declaring the learning server's HTTP calls, each returning an RxJava
 * Observable of a Gson-parsed result bean. Most calls identify the user with authUser.id and
 * sessionId query parameters. Paths starting with a slash replace the base URL's path, while the
 * others resolve against the base URL. Calls marked Cache-Control: no-cache pass straight through
 * the client's network-or-cache interceptor. The rest are tried on the network first and answered
 * from the HTTP cache when that fails.
 */
package com.valteza.gansu.api;

import com.valteza.gansu.bean.AppVersionResult;
import com.valteza.gansu.bean.CourseCatalogueResult;
import com.valteza.gansu.bean.LoginResult;
import com.valteza.gansu.bean.NoticeDetailResult;
import com.valteza.gansu.bean.NoticeListResult;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.bean.TrainingInfoResult;
import com.valteza.gansu.bean.TrainingListResult;
import com.valteza.gansu.bean.history.DownloadHistoryListResult;
import com.valteza.gansu.bean.uploadFacePictureResult;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

import rx.Observable;

public interface ClientApi {

    /**
     * The account goes in the query string while the password is sent as a form field in the POST
     * body.
     */
    @POST("/mlearning/RsSrvAction!login.action")
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    Observable<LoginResult> login(@Query("authUser.acct") String account, @Field("authUser.pwd") String password);

    @GET("/mlearning/RsSrvAction!logout.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> logout(@Query("authUser.id") int authUserId, @Query("sessionId") String sessionId);

    @GET("/mlearning/RsSrvAction!getAuthUserData.action")
    Observable<PersonalInfoResult> getUserData(@Query("authUser.id") int authUserId,
                                               @Query("sessionId") String sessionId);

    /**
     * Multipart upload: each map entry becomes one part named by its key.
     */
    @POST("/mlearning/RsSrvAction!updateHeadPic.action")
    @Multipart
    Observable<uploadFacePictureResult> updateFace(@Query("authUser.id") int authUserId,
                                                   @Query("sessionId") String sessionId,
                                                   @PartMap Map<String, RequestBody> params);

    @POST("/mlearning/RsSrvAction!updatePwd.action")
    @FormUrlEncoded
    Observable<Result> updatePwd(@Query("authUser.id") int authUserId,
                                 @Query("sessionId") String sessionId,
                                 @Field("oldPwd") String oldPwd,
                                 @Field("newPwd") String newPwd);

    @GET("/mlearning/RsSrvAction!getDownRecord.action")
    Observable<DownloadHistoryListResult> getDownRecord(@Query("authUser.id") int authUserId,
                                                        @Query("sessionId") String sessionId);

    /**
     * Without a no-cache header, an offline request here may be answered from the disk cache.
     */
    @GET("/mlearning/RsSrvAction!getNotice.action")
    Observable<NoticeListResult> getNoticeList(@Query("authUser.id") int authUserId,
                                               @Query("sessionId") String sessionId);

    @GET("/mlearning/RsSrvAction!getNoticeById.action")
    Observable<NoticeDetailResult> getNoticeById(@Query("authUser.id") int authUserId,
                                                 @Query("sessionId") String sessionId,
                                                 @Query("document.id") int documentId);

    /**
     * Has no parameters and resolves relative to the base URL.
     */
    @GET("uploadVersion.ver")
    Observable<AppVersionResult> checkAppVersion();

    /**
     * pageIndex and pageSize select one page of the training list.
     */
    @GET("mlearning/RsSrvAction!getMyTraining.action")
    Observable<TrainingListResult> getTrainingList(@Query("authUser.id") int authUserId, @Query("paginator.pageIndex") int pageIndex, @Query("paginator.pageSize") int pageSize, @Query("sessionId") String sessionId);

    @GET("mlearning/RsSrvAction!getMyTrainingInfo.action")
    Observable<TrainingInfoResult> getTrainingInfo(@Query("classId") int classId, @Query("authUser.id") int authUserId, @Query("paginator.pageIndex") int pageIndex, @Query("paginator.pageSize") int pageSize, @Query("sessionId") String sessionId);

    @GET("mlearning/RsSrvAction!getCoursewares.action")
    Observable<CourseCatalogueResult> getCoursewares(@Query("classId") int classId, @Query("courseId") int courseId, @Query("authUser.id") int authUserId, @Query("paginator.pageIndex") int pageIndex, @Query("paginator.pageSize") int pageSize, @Query("sessionId") String sessionId);

    /**
     * Sent when a video becomes ready to play; it carries no study time.
     */
    @GET("mlearning/RsSrvAction!saveStudyRecord.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> saveStudyRecord(@Query("classId") int classId, @Query("courseId") int courseId, @Query("courseware.guid") String guid, @Query("authUser.id") int authUserId, @Query("sessionId") String sessionId);

    /**
     * studyTime is the played time in whole seconds, as computed in VideoPlayActivity.finishPlay.
     */
    @GET("mlearning/RsSrvAction!saveStudyLastTime.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> saveStudyLastTime(@Query("classId") int classId, @Query("courseId") int courseId, @Query("courseware.guid") String guid, @Query("studyLastTime.studyTime") int time, @Query("authUser.id") int authUserId, @Query("sessionId") String sessionId);

    /**
     * mid is boxed so callers can pass null, which Retrofit leaves out of the query string.
     */
    @GET("mlearning/RsSrvAction!SaveDownRecord.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> saveDownRecord(@Query("classId") int classId, @Query("courseId") int courseId, @Query("cwareId") int cwareId, @Query("cwaremId") Integer mid, @Query("authUser.id") int authUserId, @Query("sessionId") String sessionId);
}
