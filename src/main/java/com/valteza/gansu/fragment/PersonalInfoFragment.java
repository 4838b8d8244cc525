/*
 * Shows the full profile (real name, account, sex, ID card number, region and avatar) fetched from
 * the server, inside a ProgressFragment that switches between loading, empty, error and content
 * states, and lets the user replace the avatar. A live current-user query opened in onCreate calls
 * refresh when the first user, or a user with a different id, appears. refresh requests profile
 * data, keeps it in mResult and copies changed fields to the local User row; updateView renders
 * mResult once the content view has been set. Tapping the face row asks for camera and storage
 * permissions, then offers album or camera. The chosen photo is cropped, compressed if large and
 * uploaded through the handler, and a successful upload stores the new URL and redisplays the
 * avatar. Requests collect in mSubscriptions, which is cancelled together with the query in
 * onDestroy.
 */
package com.valteza.gansu.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tbruyelle.rxpermissions.RxPermissions;
import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.gansu.R;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.PersonalInfoResult;
import com.valteza.gansu.bean.uploadFacePictureResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 个人信息界面
 */
public class PersonalInfoFragment extends ProgressFragment {
    /**
     * Opened in onCreate and released in onDestroy, so it spans the fragment's whole life, not
     * only its view.
     */
    private Subscription QueryCurrentUserSubscription;
    /**
     * Holds the profile and upload requests so onDestroy can cancel all of them at once; in
     * RxJava, an unsubscribed CompositeSubscription also unsubscribes anything added to it later.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    private BriteDatabase mBriteDatabase;

    private User mUser;

    Unbinder mBinder;

    private View mContentView;

    /**
     * Last server response; hasData decides from it whether content or the empty/error state is
     * shown.
     */
    private PersonalInfoResult mResult;

    @BindView(R.id.iv_mine_face)
    ImageView iv_mine_face;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_sex)
    TextView tv_sex;
    @BindView(R.id.tv_cardNo)
    TextView tv_cardNo;
    @BindView(R.id.tv_area)
    TextView tv_area;
    @BindView(R.id.tv_userName)
    TextView tv_userName;

    private RxPermissions mRxPermissions;

    private Dialog mDialog;

    private Camera mCamera;

    private ProgressDialog mProgressDialog;

    /**
     * True from onActivityCreated until onDestroy; it guards every state switch and view update,
     * since refresh can run from onCreate before the content view exists.
     */
    boolean createView = false;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * An empty URI and a failed load both show mine_face; a loaded avatar is made round, padded by
     * 2 px on each side and combined with face_border.
     */
    DisplayImageOptions options = new DisplayImageOptions
            .Builder()
            .showImageForEmptyUri(R.mipmap.mine_face)
            .showImageOnFail(R.mipmap.mine_face)
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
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
        mRxPermissions = new RxPermissions(getActivity());
        // Obtained from the activity under Camera.CAMERA_SERVICE and used below for capture, album
        // picking, cropping and compressing.
        mCamera = (Camera) getActivity().getSystemService(Camera.CAMERA_SERVICE);
        // Shown while an avatar upload is in flight.
        mProgressDialog = AppHelper.getProgressDialog(getActivity(), false);
        mBriteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        QueryCurrentUserSubscription = User.createQueryCurrentUser(mBriteDatabase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Refreshes only when no user is held yet or the user id changes. For
                        // example, with mUser id 12, an emission for id 12 carrying a new picUrl
                        // is skipped, so this fragment's own database writes do not start another
                        // request. A null emission is ignored once a user is held.
                        if (mUser == null || (user != null && mUser.userId() != user.userId())) {
                            mUser = user;
                            refresh();
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated here but handed to ProgressFragment through setContentView in
        // onActivityCreated; the returned view is the one built by the base class.
        mContentView = inflater.inflate(R.layout.fragment_personalinfo, container, false);
        mBinder = ButterKnife.bind(this, mContentView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From here on createView is true, so updateView and refresh may change the visible state.
        setContentView(mContentView);
        createView = true;
    }

    private boolean hasData() {
        // Result code 0 means success; a null or failed response counts as no data.
        return (mResult != null && mResult.resultCode == 0);
    }

    @Override
    public void refresh() {
        super.refresh();
        // With the view ready and no successful data yet, the empty state is set and the content
        // hidden while the request runs.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // Without a user no request is made and the screen keeps its current state.
        if (mUser != null)
            mSubscriptions.add(ClientApiProvider.getInstance().getClientApi().getUserData((int) mUser.userId(), GlobalSession.getSessionId())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PersonalInfoResult>() {
                        @Override
                        public void onCompleted() {
                            // Both completion and error end in updateView, which shows the content
                            // or the network error state depending on mResult.
                            updateView();
                        }

                        @Override
                        public void onError(Throwable e) {
                            updateView();
                            Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(PersonalInfoResult personalInfoResult) {
                            // Stored before the database update; the view is only redrawn in
                            // onCompleted.
                            mResult = personalInfoResult;
                            updateUserData(personalInfoResult);
                        }
                    }));
    }

    private void updateUserData(PersonalInfoResult result) {
        // Writes only fields that differ from the stored user, and only for result code 0.
        if (result != null && result.resultCode == 0) {
            ContentValues cv = new ContentValues();
            if (result.picUrl != null && !result.picUrl.equals(mUser.picUrl())) {
                cv.put("picUrl", result.picUrl);
            }
            if (result.totalStudiedCourse != mUser.studiedCourse()) {
                cv.put("totalStudiedCourse", result.totalStudiedCourse);
            }
            if (result.totalStudingCourse != mUser.studyingCourse()) {
                cv.put("totalStudyingCourse", result.totalStudingCourse);
            }
            if (result.totalCourses != mUser.totalCourses()) {
                cv.put("totalCourses", result.totalCourses);
            }
            if (cv.size() > 0)
                User.updateUser(mBriteDatabase, cv, mUser.id());
        }
    }

    private void updateView() {
        if (createView) {
            // A successful result fills every field and shows the content; otherwise the empty and
            // network error states are set.
            if (hasData()) {
                mImageLoader.displayImage(mResult.picUrl, iv_mine_face, options);
                tv_name.setText(mResult.realName);
                tv_userName.setText(mResult.acct);
                tv_sex.setText(mResult.sex);
                tv_cardNo.setText(mResult.idCardNo);
                tv_area.setText(mResult.proAndCity);
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }


    @OnClick({R.id.llyt_face})
    public void Click(View view) {
        switch (view.getId()) {
            case R.id.llyt_face:
                // RxPermissions emits a single true only when all three permissions are granted.
                mRxPermissions.request(Manifest.permission.CAMERA
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    showSelect();
                                } else {
                                    Toast.makeText(getActivity(), "没有相机或存储权限，请到设置手动打开", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                break;
        }
    }

    private void showSelect() {
        // Created once and reused; the album entry calls uploadFace(1) and the camera entry
        // uploadFace(0), each closing the dialog afterwards.
        if (mDialog == null) {
            mDialog = new Dialog(getActivity()) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    setContentView(R.layout.layout_select_dialog);
                    findViewById(R.id.tv_album).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadFace(1);
                            dismiss();
                        }
                    });
                    findViewById(R.id.tv_camera).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadFace(0);
                            dismiss();
                        }
                    });
                }
            };
        }
        mDialog.show();
    }

    /**
     * Path of the last image prepared for upload; each new image deletes the previous file before
     * replacing this path.
     */
    private String uploadPhotoPath = "";
    private final int UPLOAD_IMAGE = 0;
    /**
     * Bound to the looper of the thread that created the fragment, so the UPLOAD_IMAGE message
     * posted from the camera callbacks makes _upload run on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_IMAGE:
                    _upload();
                    break;
            }
        }
    };

    /**
     * Reads uploadPhotoPath, so it must run after uploadFace's callbacks have set it.
     */
    private void _upload() {
        Map<String, RequestBody> paramsMap = new HashMap<String, RequestBody>();
        File file = new File(uploadPhotoPath);
        // An empty or stale path that is not an existing file ends in the retake toast instead of
        // a request.
        if (file != null && file.isFile()) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), file);
            // Once placed inside the part's quoted name, this key reads as name headImg followed
            // by a filename set to the file's name.
            paramsMap.put("headImg\"; filename=\"" + file.getName(), requestBody);
            mProgressDialog.setMessage("上传头像...");
            mProgressDialog.show();
            mSubscriptions.add(ClientApiProvider.getInstance().getClientApi()
                    .updateFace((int) mUser.userId(), mUser.sessionId(), paramsMap)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<uploadFacePictureResult>() {
                        @Override
                        public void onCompleted() {
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(uploadFacePictureResult result) {
                            if (result != null) {
                                String msg;
                                // Success needs code 0 and a non-empty URL; code -7 gets the
                                // image-format message and any other code the generic failure
                                // message. A null result shows no toast, and the dialog is still
                                // dismissed in onCompleted.
                                if (result.resultCode == 0
                                        && !StringUtils.isEmpty(result.headImgUrl)) {
                                    msg = "头像上传成功";
                                    ContentValues cv = new ContentValues();
                                    cv.put("picUrl", result.headImgUrl);
                                    // The user id is unchanged, so the query emission this write
                                    // causes does not trigger another refresh.
                                    User.updateUser(mBriteDatabase, cv, mUser.id());
                                    mImageLoader.displayImage(result.headImgUrl, iv_mine_face, options);

                                } else if (-7 == result.resultCode) {
                                    msg = "图片格式不符合规定";
                                } else {
                                    msg = "头像上传失败";
                                }
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
        } else {
            Toast.makeText(getActivity(), "文件访问出错，请重新拍照", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A source of 0 takes a photo with the camera; any other value picks from the album.
     */
    private void uploadFace(int source) {
        //用于保存图片的目录
        final File mediaStorageDir = new File(ValtezaConfig.getInstance().getAttachmentPath());
        // All three files share one timestamp with second resolution, so they differ only by
        // prefix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");
        final File croppedFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_WS_" + timeStamp + ".jpg");

        final File compressedFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_WS_YS_" + timeStamp + ".jpg");

        // Crops the picked image 1:1 into croppedFile and deletes the original. Above 256 KB, for
        // example 300 KB > 262144 bytes, it is compressed at quality 50 into compressedFile; otherwise
        // croppedFile is uploaded as is.
        Runnable cropRunnable = new Runnable() {
            @Override
            public void run() {
                mCamera.crop(mediaFile.getPath(), croppedFile.getPath(), 1, 1, 0, 0
                        , new Runnable() {
                            @Override
                            public void run() {
                                //裁剪成功后将原文件删除
                                FileUtils.deleteFile(mediaFile.getPath());
                                //超过256KB时压缩图片
                                if (croppedFile.length() > 256 * 1024) {
                                    mCamera.compress(croppedFile.getPath(), compressedFile.getPath(), 50, new Runnable() {
                                        @Override
                                        public void run() {
                                            // The previously uploaded file and the uncompressed
                                            // crop are deleted, leaving only the compressed image
                                            // as the upload source.
                                            File file = new File(uploadPhotoPath);
                                            if (file != null && file.isFile()) {
                                                FileUtils.deleteFile(file.getAbsolutePath());
                                            }
                                            FileUtils.deleteFile(croppedFile.getPath());
                                            uploadPhotoPath = compressedFile.getPath();
                                            //上传文件
                                            handler.sendEmptyMessage(UPLOAD_IMAGE);
                                        }
                                    }, null);
                                } else {
                                    // Without compression the cropped file itself becomes the
                                    // upload source, after the previous upload file is removed.
                                    File file = new File(uploadPhotoPath);
                                    if (file != null && file.isFile()) {
                                        FileUtils.deleteFile(file.getAbsolutePath());
                                    }
                                    uploadPhotoPath = croppedFile.getPath();
                                    //上传文件
                                    handler.sendEmptyMessage(UPLOAD_IMAGE);
                                }


                            }
                        }, null);

            }
        };
        if (source == 0) {
            mCamera.getPhotoFromCamera(mediaFile.getPath(), cropRunnable, null);
        } else {
            mCamera.choosePhotoFromAlbum(mediaFile.getPath(), cropRunnable, null);
        }
    }

    @Override
    public void onDestroy() {
        // Checked for null because it is only assigned in onCreate.
        if (QueryCurrentUserSubscription != null && !QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        // Cancels any profile or upload request still running, so their callbacks cannot touch
        // views or the activity afterwards.
        mSubscriptions.unsubscribe();
        // Reset so any later updateView call leaves the views alone.
        createView = false;
        mBinder.unbind();
        super.onDestroy();
    }
}
