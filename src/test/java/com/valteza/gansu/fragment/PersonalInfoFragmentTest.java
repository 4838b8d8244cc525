package com.valteza.gansu.fragment;

import static com.valteza.gansu.fragment.PersonalFragmentTest.currentUser;
import static com.valteza.gansu.fragment.PersonalFragmentTest.faceWidth;
import static com.valteza.gansu.fragment.PersonalFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoFragmentTest {

    private static ContainerActivity openProfile() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        ContainerActivity profile = PersonalFragmentTest.open(SignIn.as("zhangsan", "123456"), R.id.llyt_info);
        Device.idleUntil(() -> "张三".equals(text(profile, R.id.tv_name)), 10000);
        while (shadowOf(profile).getNextStartedActivityForResult() != null) {
            // the screens started so far
        }
        return profile;
    }

    /** Taps the face row and then album or camera in the dialog; returns the request made. */
    private static ShadowActivity.IntentForResult pick(ContainerActivity profile, int source) {
        profile.findViewById(R.id.llyt_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        return shadowOf(profile).getNextStartedActivityForResult();
    }

    /** The file behind one of the app's FileProvider uris (external storage, "external" path). */
    private static File file(Uri uri) {
        return new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
    }

    /** A picture as the device's camera or album gives it. */
    private static void picture(int size, Bitmap.CompressFormat format, OutputStream out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, 0xff000000 | (x * 255 / size) << 16 | (y * 255 / size) << 8);
            }
        }
        bitmap.compress(format, 100, out);
        out.close();
    }

    /** The crop screen the device has: it writes the cropped picture where the intent says. */
    private static void crop(ContainerActivity profile, byte[] cropped) throws Exception {
        Device.idleUntil(() -> shadowOf(profile).peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        assertTrue(file(crop.intent.getData()).isFile());
        Files.write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath(), cropped);
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void showsProfileAndUploadsAPictureFromTheAlbum() throws Exception {
        ContainerActivity profile = openProfile();
        assertEquals("男", text(profile, R.id.tv_sex));
        assertEquals("620102198001011234", text(profile, R.id.tv_cardNo));
        assertEquals("甘肃省兰州市", text(profile, R.id.tv_area));
        assertEquals("zhangsan", text(profile, R.id.tv_userName));
        Device.idleUntil(() -> faceWidth(profile) == 5, 10000);

        ShadowActivity.IntentForResult album = pick(profile, R.id.tv_album);
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        File picked = new File(profile.getCacheDir(), "picked.png");
        picture(600, Bitmap.CompressFormat.PNG, new FileOutputStream(picked));
        shadowOf(profile).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the crop keeps the picture: over 256 KB, so it is compressed before the upload
        byte[] cropped = Files.readAllBytes(picked.toPath());
        assertTrue(cropped.length > 256 * 1024);
        crop(profile, cropped);

        Device.idleUntil(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(currentUser().picUrl().matches("http://127\\.0\\.0\\.1:" + Device.PORT + "/files/face/1001-1\\.jpg"));
        Device.idleUntil(() -> faceWidth(profile) > 5, 10000);
    }

    @Test
    public void deniedPermissionsShowTheHint() throws Exception {
        ContainerActivity profile = openProfile();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.llyt_face).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有相机或存储权限，请到设置手动打开", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || dialog.findViewById(R.id.tv_album) == null);
    }

    @Test
    public void photoInAnotherFormatIsRefused() throws Exception {
        ContainerActivity profile = openProfile();
        ShadowActivity.IntentForResult camera = pick(profile, R.id.tv_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        picture(100, Bitmap.CompressFormat.JPEG, new FileOutputStream(file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // under 256 KB it is uploaded as the crop left it
        crop(profile, "GIF89a\u0001\u0000\u0001\u0000".getBytes("ISO-8859-1"));

        Device.idleUntil(() -> "图片格式不符合规定".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("http://127.0.0.1:" + Device.PORT + "/files/face/1001.png", currentUser().picUrl());
    }
    @Test
    public void leftWhileUploadingThenItFails() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        ActivityController<ContainerActivity> screen = LoginFragmentTest.signedInTo(PersonalInfoFragment.class, null).setup();
        ContainerActivity profile = screen.get();
        Device.idleUntil(() -> faceWidth(profile) == 5, 10000);
        ShadowActivity.IntentForResult camera = pick(profile, R.id.tv_camera);
        picture(100, Bitmap.CompressFormat.JPEG, new FileOutputStream(file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ServerSocket silent = LoginFragmentTest.silentServer();
        crop(profile, new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        LoginFragmentTest.leaveThenFail(screen, silent);
    }
}
