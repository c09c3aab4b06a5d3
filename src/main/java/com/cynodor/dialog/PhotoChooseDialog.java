/*
 * Presents a sheet with gallery, camera and cancel buttons and hands the picking to PhotoPicker
 * together with the caller's TakePhoto instance. The constructor creates the PhotoPicker around
 * the inflated sheet view and the allowed count. It then stretches the window to full width with
 * wrapped height, sets the y offset to the display height and applies an animation style. The
 * gallery and camera clicks make the same pickPhoto call with the clicked view, so the dialog
 * itself does not tell them apart. Cancel only dismisses.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.jph.takephoto.app.TakePhoto;
import com.cynodor.R;
import com.cynodor.tools.PhotoPicker;
import com.cynodor.view.widget.ClickDebounceListener;

public class PhotoChooseDialog extends  Dialog{
    private Context context;

    private TakePhoto takePhoto;

    private PhotoPicker photoTools;
    /**
     * This is the upper bound passed to PhotoPicker.create, kept here as a field.
     */
    private int maxCount=0;
    public PhotoChooseDialog(Context context,TakePhoto takePhoto,int maxCount){
        super(context, R.style.transparentFrameWindowStyle);
        // This content is replaced below, when the window's content is set to the inflated
        // photo_choose_dialog view.
        setContentView(R.layout.dialog_auth);
        this.context=context;
        this.takePhoto=takePhoto;
        this.maxCount=maxCount;

        View view = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        // PhotoPicker is created before any listener is set, so photoTools is already assigned
        // when a click arrives. The context must be an Activity.
        photoTools = PhotoPicker.create(view,maxCount);
        //屏幕寬高
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;


        Button photo=(Button) view.findViewById(R.id.photo);
        Button camera=(Button) view.findViewById(R.id.camera);
        Button cancel=(Button) view.findViewById(R.id.cancel);
        photo.setOnClickListener(clickListener);
        camera.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
        //获得当前窗体
        Window w = getWindow();
        WindowManager.LayoutParams wl = w.getAttributes();
        wl.x = 0;
        // y is set to the display height in pixels, an offset as large as the screen. Where the
        // window lands then depends on the gravity from the window style.
        wl.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        //窗口宽度充满屏幕
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        //窗口高度为包裹内容
        wl.height = WindowManager.LayoutParams. WRAP_CONTENT;
        // wl is the object returned by getAttributes and was edited in place before this call.
        onWindowAttributesChanged(wl);
        // Touching outside the sheet closes it.
        this.setCanceledOnTouchOutside(true);
        getWindow().setContentView(view);
        getWindow().setWindowAnimations(R.style.main_menu_animstyle);
        photo.setOnClickListener(clickListener);
        camera.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
    }

    /**
     * 点击事件
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View arg0) {
            // Picking starts before dismiss, so PhotoPicker runs while the sheet is still showing.
            switch (arg0.getId()) {
                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.photo:
                    photoTools.pickPhoto(arg0,takePhoto);
                    dismiss();
                    break;
                case R.id.camera:
                    photoTools.pickPhoto(arg0,takePhoto);
                    dismiss();
                    break;
            }
        }
    };
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
