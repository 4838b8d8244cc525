package com.valteza.comm.test.activity.i;

/**
 * 拍照、相册选图、裁剪与压缩
 */
public interface Camera {

    /**
     * Key under which a Camera implementation is looked up.
     */
    public static final String CAMERA_SERVICE = "camera_service";

    /**
     * 拍照，照片保存到imagePath
     */
    public void getPhotoFromCamera(String imagePath, Runnable success, Runnable fail);

    /**
     * 从相册选择图片，复制到imagePath
     */
    public void choosePhotoFromAlbum(String imagePath, Runnable success, Runnable fail);

    /**
     * 裁剪图片，比例或输出尺寸不大于0时不设置
     */
    public void crop(String srcImagePath, String destImagePath, int aspectX, int aspectY, int outX, int outY, Runnable success, Runnable fail);

    /**
     * 压缩图片到destSize(KB)以内
     */
    public void compress(String srcPath, String destPath, int destSize, Runnable success, Runnable fail);
}
