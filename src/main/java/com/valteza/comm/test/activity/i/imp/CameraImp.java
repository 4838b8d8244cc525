/*
 * Runs camera capture, gallery picking, cropping and JPEG compression for an Activity and reports
 * results through success and fail Runnables. Capture, pick and crop start another activity and
 * store their callbacks. The host activity must forward onActivityResult here, which clears the
 * busy flag and runs the stored callback. isOccupy allows one pending request, and requests made
 * meanwhile are ignored. compress works by itself in a background task and does not use the flag.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraImp implements Camera {

    /**
     * These codes identify results in onActivityResult. The gallery pick reuses the capture code.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 101;

    /**
     * True from an accepted request until its result arrives. The album copy sets it again while
     * copying.
     */
    private boolean isOccupy = false;
    private Activity activity;
    public CameraImp(Activity activity) {
        this.activity = activity;
    }

    /**
     * Callbacks for the pending request, replaced by each request that is accepted.
     */
    private Runnable success;
    private Runnable fail;

    @Override
    public void getPhotoFromCamera(String imagePath, Runnable success, Runnable fail) {
        if (!isOccupy) {
            isOccupy = true;
            this.success = success;
            this.fail = fail;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The picture is written to imagePath through a FileProvider URI whose authority is
            // the package name plus ".fileprovider". getUriForFile requires a provider declared
            // with that authority.
            Uri photoURI = getFileProviderUri(imagePath);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }



    @Override
    public void choosePhotoFromAlbum(final String imagePath, final Runnable success, final Runnable fail) {
        if(!isOccupy) {
            isOccupy = true;
            // The stored success wraps the caller's callback. When the picker returns, it copies
            // the picked content URI to imagePath on a background thread and then runs the
            // caller's success or fail.
            this.success = new Runnable() {
                @Override
                public void run() {
                    // execute cleared the flag just before running this wrapper, so it is set
                    // again to block new requests during the copy.
                    isOccupy = true;
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // When the picker returned no URI, the copy reports failure.
                            if(resultData  != null) {
                                boolean isSuccess = true;
                                try {
                                    FileUtils.createFile(imagePath, true);
                                    FileUtils.copyFile(activity.getContentResolver().openInputStream(resultData), new FileOutputStream(imagePath));
                                } catch (FileNotFoundException e) {
                                    isSuccess = false;
                                    e.printStackTrace();
                                }
                                // Cleared so a later result cannot reuse a stale URI.
                                resultData = null;
                                return isSuccess;
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if(result){
                                // Going through execute clears the busy flag before the caller's
                                // callback runs.
                                CameraImp.this.execute(success);
                            } else {
                                CameraImp.this.execute(fail);
                            }
                        }
                    }.execute();
                }
            };
            this.fail = fail;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void crop(String srcImagePath, String destImagePath, int aspectX, int aspectY, int outX, int outY, Runnable success, Runnable fail) {
        if (!isOccupy) {
            isOccupy = true;
            this.success = success;
            this.fail = fail;
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(getFileProviderUri(srcImagePath), "image/*");
            // The output is a plain file URI, while the source is passed as a FileProvider URI.
            intent.putExtra("output", getOutputMediaFileUri(destImagePath));
            // Extras are added only when both values are positive. For example, 1 and 1 asks for a
            // square crop, and 0 leaves the ratio to the crop app.
            if (aspectX > 0 && aspectY > 0) {
                intent.putExtra("aspectX", aspectX);
                intent.putExtra("aspectY", aspectY);
            }
            if (outX > 0 && outY > 0) {
                intent.putExtra("outputX", outX);
                intent.putExtra("outputY", outY);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void compress(final String srcPath, final String destPath, final int destSize, final Runnable success, final Runnable fail) {
        // There is no isOccupy check, so compress can run alongside the other requests.
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;

            // The dialog is created and shown on the UI thread when doInBackground publishes
            // progress.
            @Override
            protected void onProgressUpdate(Void... values) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("压缩图片中...");
                }
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                publishProgress();
                int tempDestSize = destSize;
                // A negative target becomes 100 KB, while 0 is kept as it is.
                if(tempDestSize < 0) {
                    tempDestSize = 100;
                }
                boolean isSuccess = false;
                Bitmap image = BitmapFactory.decodeFile(srcPath);
                if (image == null) {
                    return false;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                int quality = 100;
                // 超过目标大小时，按比例估算压缩质量
                int rawLength = baos.toByteArray().length / 1024;
                if(rawLength >  tempDestSize) {
                    // Estimates quality from the size ratio. For example, a 100 KB target and a
                    // 400 KB raw image give 100*100/400 = 25. The result never goes below 10.
                    quality = tempDestSize * 100 / (baos.toByteArray().length / 1024);
                    int min = 10;
                    if(quality < min) {
                        quality = min;
                    }
                    baos.reset();
                    image.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 按quality压缩，把压缩后的数据存放到baos中
                }
                // Steps down by 10 while the image is still too large and quality is above 20.
                // Starting from 25, one step gives 15 and then the loop stops, whatever the size.
                while ( baos.toByteArray().length / 1024 > tempDestSize && quality > 20) {// 循环判断压缩后图片是否大于目标大小,大于继续压缩
                    baos.reset();// 重置baos即清空baos
                    quality -= 10;// 每次都减少10
                    image.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
                }
                FileOutputStream fos = null;
                try {
                    // getOutputMediaFile creates the destination's parent directory first.
                    fos = new FileOutputStream(getOutputMediaFile(destPath));
                    fos.write(baos.toByteArray());
                    isSuccess = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IO.close(fos);
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Callbacks run on the UI thread through onPostExecute, and null callbacks are
                // skipped.
                if (result) {
                    if(success != null) {
                        success.run();
                    }
                } else {
                    if(fail != null) {
                        fail.run();
                    }
                }
            }
        }.execute();
    }

    /**
     * URI from the last successful result that carried data, consumed by the album copy.
     */
    private Uri resultData;
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward all of its results here.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Image captured and saved to fileUri specified in the Intent
                    Log.d(this.getClass().getName(), "Image saved to:\n" +
                            data.getData());
                    resultData = data.getData();
                }
                // Success runs even when data is null, because a capture has already written the
                // picture to the EXTRA_OUTPUT path.
                execute(success);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User cancelled the
                // Image capture
                execute(null);
            } else {
                // Image capture failed, advise user
                execute(fail);
            }
        }
    }

    /**
     * Clears the busy flag before running the callback, so the callback can start a new request. A
     * null callback, as on cancel, only clears the flag.
     */
    private void execute(Runnable runnable) {
        isOccupy = false;
        if (runnable != null) {
            runnable.run();
        }
    }

    private Uri getFileProviderUri(String path){
        return FileProvider.getUriForFile(activity, activity.getApplicationInfo().packageName + ".fileprovider", getOutputMediaFile(path));
    }

    private Uri getOutputMediaFileUri(String path){
        return Uri.fromFile(getOutputMediaFile(path));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(String destPath){
        File file  = new File(destPath) ;
        File parentFile = file.getParentFile();
        if(!parentFile.exists()) {
            parentFile.mkdirs();
        } else {
            if(parentFile.isFile()) {
                parentFile.delete();
                parentFile.mkdirs();
            }
        }
        return file;
    }
}
