/*
 * Configures a TakePhoto instance and then starts either a multi-image gallery pick or a camera
 * capture, chosen by the id of the clicked view. Each pick call first prepares a timestamped JPEG
 * file under external storage. It then applies compression and gallery options to the TakePhoto
 * object before starting the action.
 */
package com.cynodor.tools;

import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TakePhotoOptions;
import com.cynodor.R;

import java.io.File;

/**
 * 多图选择，拍照
 */
public class PhotoPicker {
    public static String baseDir = "/cynodor/";
    /**
     * Computed once when the class loads, so assigning baseDir later does not change this path.
     */
    public static String imageDir = baseDir + "imagepath/";

    private View rootView;
    private int limit;

    public static PhotoPicker create(View root, int selectSize) {
        return new PhotoPicker(root, selectSize);
    }

    private PhotoPicker(View root, int size) {
        this.rootView = root;
        this.limit = size;
    }

    public void pickPhoto(View view, TakePhoto takePhoto) {
        //拍照自己设置路径
        File file = new File(Environment.getExternalStorageDirectory(), imageDir + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The camera branch writes into this file URI, and the gallery branch ignores it.
        Uri imageUri = Uri.fromFile(file);
        applyCompressConfig(takePhoto);
        applyPickOptions(takePhoto);
        // Ids other than photo and camera start nothing, although the directory has already been
        // created and the options already applied.
        switch (view.getId()) {
            case R.id.photo:
                takePhoto.onPickMultiple(limit);//选择多张
                break;
            case R.id.camera:
                takePhoto.onPickFromCapture(imageUri);
                break;
        }
    }

    /**
     * 设置相册选择及图片纠正选项
     */
    private void applyPickOptions(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(false);//不使用自带相册

        builder.setCorrectImage(true);//设置图片自动纠正
        takePhoto.setTakePhotoOptions(builder.create());
    }

    /**
     * 设置压缩大小、像素及是否保留原图
     */
    private void applyCompressConfig(TakePhoto takePhoto) {
        int height = Integer.parseInt("720");
        int width = Integer.parseInt("720");
        //50k大小
        CompressConfig.Builder builder = new CompressConfig.Builder().setMaxSize(51200);
        // Both sides are 720, so the pixel limit is 720, and files are capped at 51200 bytes.
        int px = height >= width ? height : width; //长或者宽中大的一个
        builder.setMaxPixel(px);  // 像素也看大的 ,不足就不压缩了

        CompressConfig config = builder.enableReserveRaw(false) //是否保留原图
                .create();

        boolean isCompressByTakePhoto = false;
        takePhoto.onEnableCompress(config, isCompressByTakePhoto);
    }
}
